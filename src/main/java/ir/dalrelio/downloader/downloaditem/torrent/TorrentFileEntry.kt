package ir.dalrelio.downloader.downloaditem.torrent

/**
 * A file inside a torrent.
 *
 * @property path path of the file within the torrent
 * @property size file length in bytes
 */
data class TorrentFileEntry(
    val path: String,
    val size: Long,
)
