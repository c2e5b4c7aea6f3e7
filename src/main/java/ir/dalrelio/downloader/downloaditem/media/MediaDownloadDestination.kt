/*
 * Stands in for the engine's file destination when media bytes are produced outside the part
 * writers. Asking for a writer fails, canGetFileWriter reports false, and preparation and flushing
 * do nothing. Downloaded parts are always reported as valid. Only deleteOutputFile and
 * cleanUpJunkFiles touch the disk.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.destination.DestWriter
import ir.dalrelio.downloader.destination.DownloadDestination
import ir.dalrelio.downloader.part.DownloadPart
import java.io.File

/**
 * Adapter for DownloadDestination to adapt it to media downloads
 * Tell the engine that this download does not need to get a file writer,
 * but yt-dlp needs to be run
 */
class MediaDownloadDestination(
    outputFile: File,
) : DownloadDestination(outputFile) {
    override fun getWriterFor(part: DownloadPart): DestWriter {
        // error() throws IllegalStateException on every call, since no part writer exists here.
        error("video data is written by yt-dlp")
    }

    override fun canGetFileWriter(): Boolean = false

    override suspend fun prepareFile(onProgressUpdate: (Int) -> Unit) {
    }

    override suspend fun isDownloadedPartsIsValid(): Boolean {
        return true
    }

    override fun flush() {
    }

    override fun deleteOutputFile() {
        outputFile.delete()
    }

    /**
     * Removes intermediate files left next to the output file during a
     * (possibly partial) download: format-specific streams (`name.f<id>.<ext>`,
     * e.g. `name.f100.mp4`), `.part` files, the `.ytdl` state file, temporary
     * streams, part fragments, state files and merge intermediates. Only files
     * with one of these known patterns are deleted, so the finished video is kept.
     */
    override fun cleanUpJunkFiles() {
        // A file with no parent directory skips cleanup entirely.
        val dir = outputFile.parentFile ?: return
        // Strips only the last extension, so "clip.mp4" gives "clip" and a name without a dot is
        // used whole.
        val base = outputFile.name.substringBeforeLast('.', outputFile.name)
        val junk =
            Regex(
                "^" +
                    Regex.escape(base) +
                    "\\.(" +
                    "f[0-9A-Za-z_-]+\\..+" +
                    "|temp\\..+" +
                    "|.+\\.part" +
                    "|.+\\.ytdl" +
                    "|part-Frag.*" +
                    "|hdmstate(\\.tmp)?" +
                    "|hdmmerge\\..+" +
                    ")$",
            )
        // A null listFiles result skips deletion, and runCatching stops one failing delete from
        // aborting the rest.
        dir
            .listFiles()
            ?.filter { it.isFile && junk.matches(it.name) }
            ?.forEach { runCatching { it.delete() } }
    }
}
