/*
 * Holds the link, optional download page, quality key and optional headers needed to fetch a media
 * item, and is serialized under the "media" discriminator. Validation is delegated to MediaLinks.
 * The Option-based copy keeps the current value for any argument that is None. The from() factory
 * turns any IMediaCredentials into this concrete type.
 */
package ir.dalrelio.downloader.downloaditem.media

import arrow.core.Option
import arrow.core.getOrElse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("media")
/**
 * Credentials for downloading media.
 *
 * @param link the link to download.
 * @param quality the quality key, as a string.
 */
data class MediaDownloadCredentials(
    override val link: String,
    override val downloadPage: String? = null,
    override val quality: String = MediaQuality.default.id,
    override val headers: Map<String, String>? = null,
) : IMediaCredentials {
    override fun validateCredentials() {
        MediaLinks.validate(link)
    }

    override fun copy(
        link: Option<String>,
        downloadPage: Option<String>,
    ): MediaDownloadCredentials {
        // Example: copy(Some("x"), None) gives link "x" with the old downloadPage, while quality
        // and headers always carry over unchanged.
        return copy(
            link = link.getOrElse { this.link },
            downloadPage = downloadPage.getOrElse { this.downloadPage },
        )
    }

    companion object {
        fun from(credentials: IMediaCredentials): MediaDownloadCredentials {
            // An instance that is already this type is returned as is; any other implementation is
            // rebuilt field by field.
            return credentials as? MediaDownloadCredentials ?: MediaDownloadCredentials(
                link = credentials.link,
                downloadPage = credentials.downloadPage,
                quality = credentials.quality,
                headers = credentials.headers,
            )
        }
    }
}
