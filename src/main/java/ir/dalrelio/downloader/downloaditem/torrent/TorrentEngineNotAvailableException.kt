package ir.dalrelio.downloader.downloaditem.torrent

/** The torrent engine can't run here, e.g. no native library is served for this machine. */
class TorrentEngineNotAvailableException : Exception("the torrent engine is not available on this machine")
