package ir.dalrelio.downloader.destination

import ir.dalrelio.downloader.part.DownloadPart
import java.io.File

/** Where a download is written. */
abstract class DownloadDestination(
    val outputFile: File,
) {
    abstract fun getWriterFor(part: DownloadPart): DestWriter

    abstract fun canGetFileWriter(): Boolean

    abstract suspend fun prepareFile(onProgressUpdate: (Int) -> Unit)

    abstract suspend fun isDownloadedPartsIsValid(): Boolean

    abstract fun flush()

    abstract fun deleteOutputFile()

    abstract fun cleanUpJunkFiles()

    /** Moves the output to [newFile]; nothing happens when there is no output yet. */
    open fun moveOutput(newFile: File) {
        if (!outputFile.exists()) return
        newFile.parentFile?.mkdirs()
        outputFile.renameTo(newFile)
    }
}
