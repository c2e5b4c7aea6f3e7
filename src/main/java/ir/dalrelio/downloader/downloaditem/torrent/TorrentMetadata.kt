package ir.dalrelio.downloader.downloaditem.torrent

/** What a .torrent describes, with its raw bencoded bytes. */
class TorrentMetadata(
    val name: String,
    val totalSize: Long,
    val infoHash: String,
    val files: List<TorrentFileEntry>,
    val rawTorrent: ByteArray,
)
