/*
 * Holds a torrent file's path and size with its downloaded byte count.
 */
package ir.dalrelio.downloader.downloaditem.torrent

data class TorrentFileProgress(
    val path: String,
    val size: Long,
    val downloaded: Long,
)
