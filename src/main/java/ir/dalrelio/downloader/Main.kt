/*
 * Downloads one link from the command line and reports progress once a second. main hands the two
 * arguments to createJob, resumes the job, and polls the job's item until its status is Completed
 * or Error. createJob builds a DownloadManager whose data folder is ".downloader" inside the
 * output folder. It sends torrent links to a torrent job and every other link to a media job, and
 * each kind's credential check refuses links it can't take. torrentEngineOrNull is handed to the
 * torrent job as a factory, so the native library is first loaded only when the job asks for its
 * engine.
 */
package ir.dalrelio.downloader

import ir.dalrelio.downloader.downloaditem.DownloadJob
import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.downloaditem.media.MediaDownloadCredentials
import ir.dalrelio.downloader.downloaditem.media.MediaDownloadItem
import ir.dalrelio.downloader.downloaditem.media.MediaDownloadJob
import ir.dalrelio.downloader.downloaditem.media.YtDlpTools
import ir.dalrelio.downloader.downloaditem.torrent.LibTorrentEngine
import ir.dalrelio.downloader.downloaditem.torrent.NativeLibraryLoader
import ir.dalrelio.downloader.downloaditem.torrent.TorrentDownloadCredentials
import ir.dalrelio.downloader.downloaditem.torrent.TorrentDownloadItem
import ir.dalrelio.downloader.downloaditem.torrent.TorrentDownloadJob
import ir.dalrelio.downloader.downloaditem.torrent.TorrentLinks
import ir.dalrelio.downloader.downloaditem.torrent.TorrentEngine
import ir.dalrelio.downloader.downloaditem.torrent.TorrentMetadataResolver
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.libtorrent4j.LibTorrent

/** Downloads LINK (a torrent or a media page) into FOLDER and prints its progress. */
fun main(args: Array<String>) {
    // Exit code 2 is used both for bad usage and for a refused link, 1 for a download that ends in
    // Error, and 0 for Completed.
    if (args.size != 2) {
        System.err.println("usage: LINK FOLDER")
        exitProcess(2)
    }
    // A relative FOLDER is resolved against the working directory, so the item's folder and the
    // data folder are absolute paths. Only IllegalArgumentException is turned into "link refused";
    // other exceptions from createJob propagate.
    val job = try {
        createJob(args[0], File(args[1]).absoluteFile)
    } catch (e: IllegalArgumentException) {
        System.err.println("link refused: ${e.message}")
        exitProcess(2)
    }
    // runBlocking yields the final status read after the loop. Only Completed or Error ends the
    // loop, so a job that only reaches Paused keeps being polled.
    val status = runBlocking {
        job.resume()
        while (true) {
            // The wait comes before the read, so the first line is printed about one second after
            // resume returns.
            delay(1_000)
            val item = job.downloadItem
            println("${item.name}: ${job.getDownloadedSize()}/${item.contentLength} bytes, ${job.getLiveSpeed()} B/s, ${item.status}")
            if (item.status == DownloadStatus.Completed || item.status == DownloadStatus.Error) break
        }
        job.downloadItem.status
    }
    exitProcess(if (status == DownloadStatus.Completed) 0 else 1)
}

/** Picks the job for [link]; throws IllegalArgumentException for a link no job takes. */
fun createJob(link: String, folder: File): DownloadJob {
    // The callback prints only when an error is passed. onDownloadCanceled passes null for a
    // CancellationException, so a pause prints nothing.
    val manager = DownloadManager(File(folder, ".downloader")) { _, error ->
        error?.let { System.err.println("failed: ${it.message}") }
    }
    // Torrent links are checked first, so a link TorrentLinks claims never reaches the media
    // check.
    if (TorrentLinks.isTorrentLink(link)) {
        // Throws IllegalArgumentException for a torrent-looking link it refuses, which main
        // reports as "link refused".
        TorrentDownloadCredentials(link).validateCredentials()
        val nativeDir = File(manager.downloadDataFolder, "native")
        // The native library folder and the "magnets" folder both sit under the data folder, next
        // to the job's other state.
        val engine = LibTorrentEngine(nativeDir, File(manager.downloadDataFolder, "magnets"))
        val item = TorrentDownloadItem(
            id = 1,
            folder = folder.path,
            name = TorrentLinks.magnetDisplayName(link) ?: "torrent",
            link = link.trim(),
        )
        // The engine and the resolver are passed as factories rather than built here, so the
        // native library loads only if the job calls the first factory.
        return TorrentDownloadJob(
            item, manager,
            { torrentEngineOrNull(engine, nativeDir) },
            { TorrentMetadataResolver(engine) },
        )
    }
    // Every link that isn't a torrent link comes here, and the media check decides whether it is
    // refused.
    MediaDownloadCredentials(link).validateCredentials()
    val item = MediaDownloadItem(id = 1, folder = folder.path, link = link.trim())
    // YtDlpTools is given the "bin" folder under the data folder.
    return MediaDownloadJob(item, manager, YtDlpTools(File(manager.downloadDataFolder, "bin")))
}

/** [engine], or null when libtorrent's native library can't load on this machine. */
internal fun torrentEngineOrNull(engine: TorrentEngine, nativeDir: File): TorrentEngine? = try {
    // Loading the library can throw a LinkageError. Calling version() goes into native code, so a
    // library that can't link fails here, inside the catch, rather than later in the job.
    NativeLibraryLoader.ensureLoaded(nativeDir)
    LibTorrent.version()
    engine
} catch (e: LinkageError) {
    null
}
