/*
 * Resolves a torrent link to TorrentMetadata. A magnet asks the engine to fetch the info
 * dictionary from peers, with a 60-second limit. A remote or local .torrent is read as bytes on
 * the IO dispatcher and then parsed by the engine.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turns any link [TorrentLinks] accepts into the torrent's metadata. */
class TorrentMetadataResolver(
    private val engine: TorrentEngine,
) {
    suspend fun resolve(link: String): TorrentMetadata {
        val trimmed = link.trim()
        // Checked on the trimmed link, so leading or trailing spaces don't hide a magnet.
        if (TorrentLinks.isMagnet(trimmed)) {
            return engine.fetchMagnetMetadata(trimmed, MAGNET_TIMEOUT_SECONDS)
        }
        // Network and file reads are blocking, so they run on Dispatchers.IO rather than the
        // caller's dispatcher.
        val bytes = withContext(Dispatchers.IO) {
            val local = TorrentLinks.localTorrentFile(trimmed)
            // A remote URL is tested before the local file, and anything else throws
            // TorrentDownloadException carrying the untrimmed link.
            when {
                TorrentLinks.isRemoteTorrentFile(trimmed) -> URI(trimmed).toURL().readBytes()
                local != null -> local.readBytes()
                else -> throw TorrentDownloadException("not a torrent link: $link")
            }
        }
        // Parsing runs back on the caller's context, after the bytes are read.
        return engine.parseTorrent(bytes)
    }

    private companion object {
        const val MAGNET_TIMEOUT_SECONDS = 60
    }
}
