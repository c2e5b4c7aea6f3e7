package ir.dalrelio.downloader.downloaditem.torrent

import java.io.File

/** Reads torrents and runs their downloads. */
interface TorrentEngine {
    fun parseTorrent(torrentBytes: ByteArray): TorrentMetadata

    /** Fetches the info dictionary of a magnet link from its peers. */
    suspend fun fetchMagnetMetadata(magnet: String, timeoutSeconds: Int): TorrentMetadata

    /** Starts downloading into [saveDir], continuing from [resumeFile] when it holds resume data. */
    fun start(torrentBytes: ByteArray, saveDir: File, resumeFile: File): TorrentTask
}
