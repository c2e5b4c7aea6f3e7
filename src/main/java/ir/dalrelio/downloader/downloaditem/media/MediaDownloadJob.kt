/*
 * Runs one media download on an IO coroutine: the item is booted and marked Downloading, then a
 * parallel fast path is tried, and a yt-dlp subprocess is used when that path declines. Both paths
 * report progress through the volatile fields liveDownloaded, liveSpeed, process and fast, which
 * the getters read from other threads while the download coroutine writes them. Pausing clears
 * process before killing it; each path compares process against the process it started to tell a
 * pause from a normal exit. Item state is persisted through saveState at most every two seconds
 * during transfer and again on each state change.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.DownloadManager
import ir.dalrelio.downloader.destination.DownloadDestination
import ir.dalrelio.downloader.downloaditem.DownloadJob
import ir.dalrelio.downloader.downloaditem.DownloadJobExtraConfig
import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.downloaditem.IDownloadItem
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a video/audio item with yt-dlp.
 *
 * The fast path resolves the page into direct stream URLs, downloads them
 * in parallel with [ParallelStreamDownloader] and joins the streams with
 * ffmpeg. When it can't be used or fails, a yt-dlp subprocess downloads
 * the item; its output is read line by line and it is stopped on pause.
 */
class MediaDownloadJob(
    override val downloadItem: MediaDownloadItem,
    downloadManager: DownloadManager,
    private val tools: YtDlpTools,
) : DownloadJob(downloadManager) {

    /**
     * Assigned by initializeDestination during boot, and reassigned whenever the item's file name
     * changes, so destination always follows the current output file.
     */
    private lateinit var mediaDestination: MediaDownloadDestination
    override fun getDestination(): DownloadDestination = mediaDestination

    /**
     * Set while a yt-dlp or ffmpeg process runs; stopProcess nulls it before killing the process,
     * and that identity change is how both paths detect a pause.
     */
    @Volatile
    private var process: Process? = null

    /**
     * A value of -1 means there is no live count, so getDownloadedSize falls back to the stored
     * downloadedBytes.
     */
    @Volatile
    private var liveDownloaded: Long = -1L

    @Volatile
    private var liveSpeed: Long = 0L

    /** The active parallel download, when the fast path is in use. */
    @Volatile
    private var fast: ParallelStreamDownloader? = null

    /**
     * Copy of the item as last written to the database, used to skip writes when nothing changed.
     */
    private var lastSavedItem: MediaDownloadItem? = null

    override suspend fun actualBoot() {
        initializeDestination()
    }

    override fun initializeDestination() {
        mediaDestination = MediaDownloadDestination(
            downloadManager.calculateOutputFile(downloadItem)
        )
    }

    override suspend fun resume() {
        // Guards against starting a second download coroutine while one is already running.
        if (isDownloadActive.value) return
        _isDownloadActive.update { true }
        val newScope = newScopeBasedOn(scope)
        activeDownloadScope = newScope
        newScope.launch(Dispatchers.IO) {
            try {
                runDownload()
            } catch (e: CancellationException) {
                // paused or canceled; pause() reports it
            } catch (e: Exception) {
                // pause cancels and joins the active scope's job, which this coroutine belongs to,
                // so it is launched from the outer scope instead of being called here.
                scope.launch { pause(e) }
            }
        }
    }

    private suspend fun runDownload() {
        boot()
        onDownloadResuming(true)
        val ytDlp = tools.ensureYtDlp()
        val ffmpeg = tools.findFfmpeg()
        val folder = File(downloadItem.folder)
        folder.mkdirs()

        val quality = MediaQuality.of(downloadItem.quality)
        downloadItem.status = DownloadStatus.Downloading
        // The start time is kept across pauses and resumes and is cleared only by reset.
        if (downloadItem.startTime == null) downloadItem.startTime = System.currentTimeMillis()
        saveState()
        onDownloadResumed()

        // When the fast path returns true it has already finished the item; a pause inside it
        // surfaces here as a CancellationException.
        if (tryFastPath(folder, quality, ffmpeg)) return

        // Fallback: yt-dlp downloads the item itself. The name "video"
        // lets the page title name the file.
        val outputTemplate = if (downloadItem.name == MediaLinks.PLACEHOLDER_NAME) {
            File(folder, "%(title).150B").absolutePath + ".%(ext)s"
        } else {
            // Only the extension is dropped, and yt-dlp picks the real one; a name without a dot
            // is used whole.
            val base = downloadItem.name.substringBeforeLast('.', downloadItem.name)
            // Percent signs are doubled so that yt-dlp's template formatting keeps them as literal
            // characters.
            File(folder, base.replace("%", "%%")).absolutePath + ".%(ext)s"
        }
        // The cookie file is made only for links that need a login, and it is deleted on a failed
        // start or through the whenExited callback.
        val cookies = if (tools.needsLogin(downloadItem.link))
            tools.cookieFileFor(downloadItem.link, downloadItem.headers) else null

        val command = buildList {
            add(ytDlp.absolutePath)
            addAll(tools.commonArgs())
            addAll(tools.formatArgs(MediaQuality.of(downloadItem.quality), ffmpeg != null))
            if (ffmpeg != null) {
                add("--ffmpeg-location")
                add(ffmpeg.absolutePath)
            }
            if (cookies != null) {
                add("--cookies")
                add(cookies.absolutePath)
            }
            addAll(tools.refererArgs(downloadItem.link, downloadItem.downloadPage))
            // fragments download in parallel
            add("--concurrent-fragments"); add("8")
            if (downloadItem.speedLimit > 0) {
                add("--limit-rate"); add(downloadItem.speedLimit.toString())
            }
            add("--newline")
            add("--progress")
            add("--progress-template")
            // Fields are printed space-separated in a fixed order: status, downloaded, total,
            // estimated total, speed, format id; the parser below depends on this order.
            add("download:$PROGRESS_TAG %(progress.status)s %(progress.downloaded_bytes)s %(progress.total_bytes)s %(progress.total_bytes_estimate)s %(progress.speed)s %(info.format_id)s")
            // after_move prints the path once post-processing has moved the file, so the printed
            // path is the final output rather than an intermediate stream.
            add("--print"); add("after_move:${FILE_TAG}%(filepath)s")
            add("-o"); add(outputTemplate)
            add(downloadItem.link)
        }

        val started = try {
            tools.start(tools.processBuilder(command))
        } catch (e: Exception) {
            cookies?.delete()
            throw e
        }
        started.whenExited { cookies?.delete() }
        process = started

        // Progress is tracked per format and summed; "after_move" prints
        // the final path.
        val formatProgress = mutableMapOf<String, Pair<Long, Long>>()
        var finalPath: String? = null
        var lastError: String? = null
        var lastSave = System.currentTimeMillis()
        started.inputStream.bufferedReader().useLines { lines ->
            for (raw in lines) {
                val line = raw.trim()
                when {
                    line.startsWith(PROGRESS_TAG) -> {
                        // For "HDMPROG downloading 1048576 NA 5242880 200000.5 137" the parts are
                        // status, 1048576 downloaded, no total, estimate 5242880, speed 200000 and
                        // format 137.
                        val parts = line.removePrefix(PROGRESS_TAG).trim().split(" ")
                        if (parts.size >= 6) {
                            // numbers may be missing or printed as floats
                            val downloaded = parts[1].toLongOrNullNum() ?: 0L
                            val total = parts[2].toLongOrNullNum()
                                ?: parts[3].toLongOrNullNum() ?: 0L
                            // Keyed by format id, so video and audio streams each keep their
                            // latest numbers; the total is never below the downloaded count.
                            formatProgress[parts[5]] = downloaded to maxOf(total, downloaded)
                            // Speed counts only while a format is actively downloading; a finished
                            // line zeroes it.
                            liveSpeed = if (parts[0] == "downloading")
                                parts[4].toLongOrNullNum() ?: 0L else 0L
                            updateProgress(formatProgress)
                        }
                    }

                    line.startsWith(FILE_TAG) -> finalPath = line.removePrefix(FILE_TAG).trim()
                    line.startsWith("ERROR:") -> lastError = YtDlpTools.errorMessageFrom(line)
                }
                // The throttle is checked only when output arrives, so nothing is saved while
                // yt-dlp prints nothing.
                val now = System.currentTimeMillis()
                if (now - lastSave > 2_000) {
                    lastSave = now
                    saveState()
                }
            }
        }
        val exit = withContext(Dispatchers.IO) { started.waitFor() }

        // stopProcess() cleared the process: the download was paused or canceled
        if (process !== started) {
            throw CancellationException("paused")
        }
        process = null
        liveSpeed = 0L

        // A missing printed path and a path whose file is missing both count as failure.
        val resultFile = finalPath?.let { File(it) }
            ?.takeIf { it.exists() }
        if (exit != 0 || resultFile == null) {
            throw MediaDownloadException(
                lastError ?: "yt-dlp stopped (exit code $exit)"
            )
        }
        // the item follows the file yt-dlp actually saved
        if (resultFile.name != downloadItem.name ||
            resultFile.parentFile?.absolutePath != folder.absolutePath
        ) {
            // The item is renamed to the name yt-dlp actually saved, e.g. the title-based name
            // when the item name was "video", and the destination is rebuilt for it.
            downloadItem.name = resultFile.name
            initializeDestination()
        }
        downloadItem.contentLength = resultFile.length()
        downloadItem.downloadedBytes = resultFile.length()
        liveDownloaded = -1L
        onDownloadFinished()
    }

    /**
     * The parallel fast path: resolve -> download streams in parallel ->
     * join with ffmpeg. Returns false when the caller should fall back to
     * yt-dlp; rethrows [CancellationException] on pause/cancel.
     */
    private suspend fun tryFastPath(
        folder: File,
        quality: MediaQuality,
        ffmpeg: File?,
    ): Boolean {
        val link = downloadItem.link
        // A cached info JSON is used first; a failing fresh fetch just declines the fast path,
        // while cancellation is rethrown before the Throwable catch could swallow it.
        val infoFile = tools.cachedInfoJson(link, quality)
            ?: try {
                tools.freshInfoJson(
                    link,
                    quality,
                    downloadItem.headers,
                    downloadItem.downloadPage,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            ?: return false
        val plan = FastPlan.fromInfoJson(infoFile.readText()) ?: return false
        // Several streams need ffmpeg to join them, so without it the yt-dlp fallback handles the
        // item.
        if (plan.streams.size > 1 && ffmpeg == null) return false // nothing to join with

        // The page title, or the user-given name; taken names get a " (n)" suffix.
        val finalFile = finalFileFor(folder, plan)
        val base = finalFile.name.substringBeforeLast('.', finalFile.name)
        // The state file shares the base name with the part files, so cleanUp can find and remove
        // all of them together.
        val stateFile = File(folder, "$base.hdmstate")

        // Download (and re-download once after an expiry).
        var currentPlan = plan
        var retried = false
        // Runs at most twice: a first URL expiry refreshes the plan and loops, and a second expiry
        // gives up.
        while (true) {
            val current = ParallelStreamDownloader(
                plan = currentPlan,
                partFiles = partFiles(folder, base, currentPlan),
                stateFile = stateFile,
                speedLimit = downloadItem.speedLimit,
            )
            downloadItem.contentLength = currentPlan.totalSize
            liveDownloaded = current.downloaded.get()
            fast = current
            try {
                coroutineScope {
                    // Progress runs as a child of this coroutineScope and loops forever, so it is
                    // cancelled after download returns; otherwise the scope would never complete.
                    val progress = launch { trackProgress(current) }
                    current.run()
                    progress.cancel()
                }
                break
            } catch (e: CancellationException) {
                // Rethrown so that a pause stops the item instead of falling back to yt-dlp.
                throw e
            } catch (e: StreamUrlExpiredException) {
                if (retried) {
                    cleanUp(stateFile, folder, base, currentPlan)
                    return false // let yt-dlp finish via its own machinery
                }
                retried = true
                val fresh = try {
                    tools.freshInfoJson(
                        link,
                        quality,
                        downloadItem.headers,
                        downloadItem.downloadPage,
                    ).let { FastPlan.fromInfoJson(it.readText()) }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    null
                }
                if (fresh == null) {
                    cleanUp(stateFile, folder, base, currentPlan)
                    return false
                }
                // When every format id and size match, the old part files and state file are kept
                // so the download resumes where it stopped; otherwise they are deleted and it
                // starts over.
                val sameFormats = fresh.streams.map { it.formatId to it.size } ==
                        currentPlan.streams.map { it.formatId to it.size }
                if (!sameFormats) cleanUp(stateFile, folder, base, currentPlan)
                currentPlan = fresh
            } catch (e: Exception) {
                // any other failure: fall back to yt-dlp's own downloader
                cleanUp(stateFile, folder, base, currentPlan)
                return false
            } finally {
                // Clearing fast makes getDownloadedSize and getLiveSpeed fall back to stored
                // values once the parallel download ends.
                fast = null
                liveSpeed = 0L
            }
        }

        // Join: the parts are raw elementary streams -> one container.
        val parts = partFiles(folder, base, currentPlan)
        // Output goes to a temporary name first, so the final name appears only after the join has
        // succeeded.
        val merged = File(folder, "$base.hdmmerge.${currentPlan.ext}")
        merged.delete()
        // A single stream needs no join, so it is simply renamed.
        if (parts.size == 1) {
            if (!parts[0].renameTo(merged)) {
                throw MediaDownloadException("could not save the video file")
            }
        } else {
            val merge = buildList {
                add(ffmpeg!!.absolutePath)
                addAll(listOf("-y", "-hide_banner", "-loglevel", "error"))
                parts.forEach { addAll(listOf("-i", it.absolutePath)) }
                // Each input is mapped by its index (-map 0, -map 1, …) so that every stream is
                // kept, and "-c copy" joins them without re-encoding.
                parts.indices.forEach { addAll(listOf("-map", "$it")) }
                addAll(listOf("-c", "copy"))
                // put the index at the front of the file
                if (currentPlan.ext == "mp4" || currentPlan.ext == "m4a" || currentPlan.ext == "mov") {
                    addAll(listOf("-movflags", "+faststart"))
                }
                add(merged.absolutePath)
            }
            val proc = tools.start(tools.processBuilder(merge))
            process = proc
            // Output is read to the end before waitFor, so a full pipe cannot block ffmpeg, and
            // the last line is kept for the error message.
            val output = proc.inputStream.bufferedReader().readText()
            val exit = withContext(Dispatchers.IO) { proc.waitFor() }
            // Same identity check as on the yt-dlp path: a cleared field means stopProcess ran
            // during the join.
            if (process !== proc) throw CancellationException("paused") // canceled mid-join
            process = null
            if (exit != 0 || !merged.isFile) {
                merged.delete()
                val lastLine = output.lineSequence().lastOrNull { it.isNotBlank() } ?: ""
                throw MediaDownloadException("could not join video and audio: $lastLine")
            }
        }
        // Any existing file with the final name is replaced; for title-based names finalFileFor
        // has already chosen a free name.
        finalFile.delete()
        if (!merged.renameTo(finalFile)) {
            throw MediaDownloadException("could not save ${finalFile.name}")
        }
        // Removes the part files and the state file only after the final file is in place.
        cleanUp(stateFile, folder, base, currentPlan)
        if (finalFile.name != downloadItem.name) {
            downloadItem.name = finalFile.name
            initializeDestination()
        }
        downloadItem.contentLength = finalFile.length()
        downloadItem.downloadedBytes = finalFile.length()
        liveDownloaded = -1L
        onDownloadFinished()
        return true
    }

    private fun finalFileFor(folder: File, plan: FastPlan): File {
        // A user-given name keeps its base and takes the plan's extension, e.g. "clip.webm" with
        // ext "mp4" becomes "clip.mp4".
        if (downloadItem.name != MediaLinks.PLACEHOLDER_NAME) {
            val base = downloadItem.name.substringBeforeLast('.', downloadItem.name)
            return File(folder, "$base.${plan.ext}")
        }
        val primary = File(folder, YtDlpTools.safeFileName(plan.title, plan.ext))
        if (!primary.exists()) return primary
        val base = primary.name.substringBeforeLast('.')
        // Tries "Title (1).mp4" through "Title (999).mp4" and returns the first free one, falling
        // back to the primary name if all are taken.
        return (1..999).map { File(folder, "$base ($it).${plan.ext}") }
            .firstOrNull { !it.exists() }
            ?: primary
    }

    /** Progress + speed tracking while the parallel downloader runs. */
    private suspend fun trackProgress(current: ParallelStreamDownloader) {
        var lastBytes = current.downloaded.get()
        var lastTime = System.nanoTime()
        var lastSave = System.currentTimeMillis()
        while (true) {
            delay(500)
            val bytes = current.downloaded.get()
            val now = System.nanoTime()
            val dt = (now - lastTime) / 1e9
            if (dt > 0) {
                // Bytes gained since the last tick divided by elapsed seconds; a drop in the
                // counter counts as zero.
                val instant = (maxOf(bytes - lastBytes, 0L) / dt).toLong()
                // Smoothed with weights 0.6 on the old speed and 0.4 on the new, e.g. 1000 and
                // 2000 give 1400; the first reading is taken as is.
                liveSpeed = if (liveSpeed == 0L) instant
                else (liveSpeed * 0.6 + instant * 0.4).toLong()
            }
            lastBytes = bytes
            lastTime = now
            liveDownloaded = bytes
            downloadItem.downloadedBytes = bytes
            if (System.currentTimeMillis() - lastSave > 2_000) {
                lastSave = System.currentTimeMillis()
                saveState()
            }
        }
    }

    /**
     * Sums the per-format progress into the item. The content length only
     * grows, and the downloaded count is capped at it.
     */
    private fun updateProgress(formatProgress: Map<String, Pair<Long, Long>>) {
        // E.g. formats (500, 1000) and (100, 200) sum to 600 downloaded out of 1200.
        val downloaded = formatProgress.values.fold(0L) { acc, (d, _) -> acc + d }
        val total = formatProgress.values.fold(0L) { acc, (_, t) -> acc + t }
        if (total > downloadItem.contentLength) downloadItem.contentLength = total
        // With no known length the sum is used uncapped.
        val capped = if (downloadItem.contentLength > 0) minOf(downloaded, downloadItem.contentLength)
        else downloaded
        liveDownloaded = capped
        downloadItem.downloadedBytes = capped
    }

    /**
     * Accepts integers and floats, so "200000.5" gives 200000, and returns null for text such as
     * "NA".
     */
    private fun String.toLongOrNullNum(): Long? = toLongOrNull() ?: toDoubleOrNull()?.toLong()

    private fun stopProcess() {
        val proc = process ?: return
        // Nulled before the kill, so the download coroutine sees a different process when waitFor
        // returns and treats the exit as a pause.
        process = null
        runCatching {
            proc.destroyTree(force = false)
            // The tree is first stopped without force and then forcibly if it is still alive after
            // five seconds; failures are swallowed so a pause always goes on.
            if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyTree(force = true)
        }
    }

    override suspend fun pause(throwable: Throwable) {
        boot()
        // The process is stopped first, which ends the blocking output read in the download
        // coroutine; only then is its job cancelled and joined.
        withContext(Dispatchers.IO) { stopProcess() }
        liveSpeed = 0L
        activeDownloadScope?.coroutineContext
            ?.job
            ?.cancelAndJoin()
        activeDownloadScope = null
        onDownloadCanceled(throwable)
    }

    override suspend fun reset() {
        pause()
        withContext(Dispatchers.IO) {
            // A failed delete of the output file does not prevent the junk files from being
            // cleaned up.
            runCatching { mediaDestination.deleteOutputFile() }
            mediaDestination.cleanUpJunkFiles()
        }
        liveDownloaded = -1L
        downloadItem.downloadedBytes = 0L
        downloadItem.status = DownloadStatus.Added
        downloadItem.startTime = null
        downloadItem.completeTime = null
        saveState()
        downloadManager.onDownloadItemChange(downloadItem)
    }

    override fun getDownloadedSize(): Long {
        // Live values are reported only while a process or parallel download is running; otherwise
        // the persisted count is returned.
        return if (liveDownloaded >= 0 && (process != null || fast != null)) liveDownloaded
        else downloadItem.downloadedBytes
    }

    override fun getLiveSpeed(): Long? {
        return if (process != null || fast != null) liveSpeed else 0L
    }

    override suspend fun actualSaveState() {
        // The write is skipped when the item equals the copy saved last time.
        if (lastSavedItem != downloadItem) {
            downloadManager.dlListDb.update(downloadItem)
            lastSavedItem = downloadItem.copy()
        }
    }

    override suspend fun actualRestoreState() {
        // nothing to restore
    }

    override fun reloadSettings() = Unit

    private fun partFiles(folder: File, base: String, p: FastPlan): List<File> =
        p.streams.map { File(folder, "$base.f${it.formatId}.${it.ext}.hdmpart") }

    private fun cleanUp(stateFile: File, folder: File, base: String, p: FastPlan) {
        partFiles(folder, base, p).forEach { it.delete() }
        stateFile.delete()
    }

    override suspend fun changeConfig(
        updater: (IDownloadItem) -> Unit,
        extraConfig: DownloadJobExtraConfig?,
    ): IDownloadItem {
        boot()
        // The updater runs on a copy of this copy, so old keeps the values from before the change
        // for comparison.
        val old = downloadItem.copy()
        old.copy().also(updater).run {
            val oldOutputFile = downloadManager.calculateOutputFile(old)
            val newOutputFile = downloadManager.calculateOutputFile(this)
            val fileNameChanged = oldOutputFile != newOutputFile
            // link or quality the downloaded data no longer matches
            val sourceChanged = old.link != link || old.quality != quality
            val wasActive = isDownloadActive.value
            // A running download is paused before its file is moved or its partial data deleted,
            // and is resumed at the end.
            if ((fileNameChanged || sourceChanged) && wasActive) {
                pause()
            }
            // Only a completed item has an output file to move to the new name.
            if (fileNameChanged && old.status == DownloadStatus.Completed) {
                withContext(Dispatchers.IO) {
                    mediaDestination.moveOutput(newOutputFile)
                }
            }
            if (sourceChanged) {
                // partial data of the old source would be joined with the
                // new one later -- drop it
                withContext(Dispatchers.IO) { mediaDestination.cleanUpJunkFiles() }
                downloadItem.downloadedBytes = 0L
            }
            if (sourceChanged) {
                // the edited copy also drops the old source's progress
                downloadedBytes = 0L
            }
            // The edited values go into the live item only after the file work is done, and the
            // destination is then rebuilt from the new name.
            downloadItem.applyFrom(this)
            if (fileNameChanged) initializeDestination()
            saveState()
            if ((fileNameChanged || sourceChanged) && wasActive) {
                // Resume is launched rather than awaited, so changeConfig returns without waiting
                // for the restart.
                scope.launch {
                    resume()
                }
            }
        }
        return downloadItem
    }

    override suspend fun extraConfigsReceived(config: DownloadJobExtraConfig) {
    }

    companion object {
        private const val PROGRESS_TAG = "HDMPROG"
        private const val FILE_TAG = "HDMFILE:"
    }
}
