package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.destination.DestWriter
import ir.dalrelio.downloader.destination.DownloadDestination
import ir.dalrelio.downloader.part.DownloadPart
import java.io.File

/**
 * The torrent's file or folder; the engine writes it itself. [cacheFiles] are the files the job
 * keeps beside it (.torrent cache and resume data).
 */
class TorrentDownloadDestination(
    outputFile: File,
    private val cacheFiles: () -> List<File>,
) : DownloadDestination(outputFile) {
    override fun getWriterFor(part: DownloadPart): DestWriter {
        error("torrent data is written by the torrent engine")
    }

    override fun canGetFileWriter(): Boolean = false

    override suspend fun prepareFile(onProgressUpdate: (Int) -> Unit) {
    }

    override suspend fun isDownloadedPartsIsValid(): Boolean = true

    override fun flush() {
    }

    override fun deleteOutputFile() {
        outputFile.deleteRecursively()
    }

    override fun cleanUpJunkFiles() {
        cacheFiles().forEach { it.delete() }
    }
}
