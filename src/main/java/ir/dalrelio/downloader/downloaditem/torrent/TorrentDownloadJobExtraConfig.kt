package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.downloaditem.DownloadJobExtraConfig

/** The .torrent bytes, when they are already at hand and need no resolving. */
class TorrentDownloadJobExtraConfig(
    val torrentBytes: ByteArray?,
) : DownloadJobExtraConfig
