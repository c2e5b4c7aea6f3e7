/*
 * Torrent link credentials, serialized under the name "torrent". validateCredentials leaves every
 * rule to TorrentLinks.validate. The Option-based copy replaces only the fields whose Option holds
 * a value.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import arrow.core.Option
import arrow.core.getOrElse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("torrent")
data class TorrentDownloadCredentials(
    override val link: String,
    override val downloadPage: String? = null,
) : ITorrentCredentials {
    override fun validateCredentials() {
        TorrentLinks.validate(link)
    }

    override fun copy(
        link: Option<String>,
        downloadPage: Option<String>,
    ): TorrentDownloadCredentials {
        // With getOrElse, None keeps the current value. Some(x) replaces the field, and for
        // downloadPage x is a non-null string.
        return copy(
            link = link.getOrElse { this.link },
            downloadPage = downloadPage.getOrElse { this.downloadPage },
        )
    }
}
