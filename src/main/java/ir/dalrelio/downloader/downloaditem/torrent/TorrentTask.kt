package ir.dalrelio.downloader.downloaditem.torrent

/** One running torrent download. */
interface TorrentTask {
    fun status(): TorrentTaskStatus

    /** Bytes per second; 0 means no limit. */
    fun setDownloadLimit(bytesPerSecond: Long)

    fun requestSaveResumeData()

    /** Saves resume data and stops the download. */
    suspend fun stop()
}
