/*
 * Classifies a link string as a magnet URI, an http(s) URL whose path ends in .torrent, or a local
 * .torrent file. Each check trims the input and matches prefixes case-insensitively. isTorrentLink
 * accepts a link if any check passes, validate turns a rejection into IllegalArgumentException,
 * and magnetDisplayName reads dn only from links that pass isMagnet.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import java.io.File
import java.net.URI
import java.net.URLDecoder

/**
 * Recognizes BitTorrent locators: magnet URIs, remote .torrent URLs and
 * local .torrent files.
 */
object TorrentLinks {

    /**
     * A magnet without an xt of btih or btmh, such as "magnet:?dn=x", is rejected.
     */
    fun isMagnet(link: String): Boolean = link.trim().let {
        it.startsWith("magnet:", ignoreCase = true) &&
                (it.contains("xt=urn:btih:", ignoreCase = true) ||
                        it.contains("xt=urn:btmh:", ignoreCase = true))
    }

    /**
     * Only the parsed URI path is tested, so a trailing "?a=b" doesn't matter; unparsable URLs
     * give false.
     */
    fun isRemoteTorrentFile(link: String): Boolean = link.trim().let {
        (it.startsWith("http://", ignoreCase = true) ||
                it.startsWith("https://", ignoreCase = true)) &&
                (runCatching { URI(it).path }.getOrNull()?.endsWith(".torrent", true) == true)
    }

    fun localTorrentFile(link: String): File? {
        val trimmed = link.trim()
        val file = when {
            trimmed.startsWith("file:", ignoreCase = true) ->
                runCatching { File(URI(trimmed)) }.getOrNull()

            // Only file: URIs and paths starting with "/" are accepted; relative paths give null.
            trimmed.startsWith("/") -> File(trimmed)
            else -> null
        }
        // The file need not exist; only its name is checked.
        return file?.takeIf { it.name.endsWith(".torrent", ignoreCase = true) }
    }

    fun isTorrentLink(link: String): Boolean =
        isMagnet(link) || isRemoteTorrentFile(link) || localTorrentFile(link) != null

    /**
     * Reads the "dn" (display name) parameter out of a magnet link. Returns null
     * when the link is not a magnet or carries no display name.
     */
    fun magnetDisplayName(link: String): String? {
        if (!isMagnet(link)) return null
        val query = link.substringAfter('?', missingDelimiterValue = "")
        val raw = query.split('&')
            .firstOrNull { it.startsWith("dn=", ignoreCase = true) }
            ?.substringAfter('=')
            ?: return null
        // The decoder turns "+" into a space, and a malformed escape gives null.
        return runCatching { URLDecoder.decode(raw, "UTF-8") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    fun validate(link: String) {
        require(isTorrentLink(link)) { "not a torrent link: $link" }
    }
}
