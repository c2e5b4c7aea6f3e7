/*
 * Runs one torrent download item: it gets the `.torrent` bytes, starts a task on the engine, and
 * polls that task once a second until it finishes, fails or is cancelled. `resume` launches
 * `runDownload` in a child scope. `pause` cancels that scope and stops the task. `reset` and
 * `changeConfig` go through `pause` before they touch files. The fields `task` and `lastStatus`
 * are shared between the polling coroutine and the size and speed getters, and a null `task` means
 * nothing is running.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.DownloadManager
import ir.dalrelio.downloader.destination.DownloadDestination
import ir.dalrelio.downloader.downloaditem.DownloadJob
import ir.dalrelio.downloader.downloaditem.DownloadJobExtraConfig
import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.downloaditem.IDownloadItem
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

/**
 * [DownloadJob] for torrent items, driven by a [TorrentTask] started on
 * the [TorrentEngine].
 *
 * Resume state lives in two files under `<downloadDataFolder>/torrents/`:
 * the cached `.torrent` bytes (so a link only has to be resolved once)
 * and the engine's `.resume` file.
 *
 * [engineProvider] / [resolverProvider] are only invoked when a download
 * actually runs.
 */
class TorrentDownloadJob(
    override val downloadItem: TorrentDownloadItem,
    downloadManager: DownloadManager,
    private val engineProvider: () -> TorrentEngine?,
    private val resolverProvider: () -> TorrentMetadataResolver?,
) : DownloadJob(downloadManager) {
    // assigned in initializeDestination()
    private lateinit var destination: TorrentDownloadDestination

    /**
     * Written by the polling coroutine and by `pause`. Readers treat null as "not running", so
     * live numbers in `lastStatus` are ignored.
     */
    @Volatile
    private var task: TorrentTask? = null

    /**
     * Replaced on every poll tick and kept after the task ends. `liveStatus` and the getters only
     * trust it while `task` is non-null.
     */
    @Volatile
    var lastStatus: TorrentTaskStatus? = null
        private set

    /**
     * Snapshot copy of the item at the last database write, compared with `!=` so unchanged items
     * are not written again.
     */
    private var lastSavedItem: TorrentDownloadItem? = null

    /**
     * The `torrents/` directory under the download data folder.
     * Resolved fresh on every access.
     */
    private val dataDir: File
        get() = File(downloadManager.downloadDataFolder, "torrents")

    /**
     * Both cache file names are keyed by the item id, so they survive renames and output folder
     * changes.
     */
    private val torrentCacheFile: File
        get() = File(dataDir, "${downloadItem.id}.torrent")

    private val resumeFile: File
        get() = File(dataDir, "${downloadItem.id}.resume")

    /**
     * Throws if called before `initializeDestination`, because `destination` is lateinit.
     */
    override fun getDestination(): DownloadDestination = destination

    override suspend fun actualBoot() {
        initializeDestination()
    }

    /**
     * The lambda reads the file getters on each call, so the destination always lists the current
     * cache and resume paths.
     */
    override fun initializeDestination() {
        destination = TorrentDownloadDestination(
            downloadManager.calculateOutputFile(downloadItem),
            { listOf(torrentCacheFile, resumeFile) },
        )
    }

    override suspend fun resume() {
        // Guards against a second launch. The flag is set before launching, so a concurrent call
        // also returns early.
        if (isDownloadActive.value) return
        _isDownloadActive.update { true }
        // Kept so that `pause` can cancel and join exactly this download.
        val newScope = newScopeBasedOn(scope).also { activeDownloadScope = it }
        newScope.launch(Dispatchers.IO) {
            try {
                runDownload()
            } catch (e: CancellationException) {
                // cancellation ends the download quietly
            } catch (e: Exception) {
                // Launched on the outer scope because `pause` cancels and joins the active
                // download scope, which this coroutine belongs to.
                scope.launch { pause(e) }
            }
        }
    }

    private suspend fun runDownload() {
        boot()
        onDownloadResuming(true)
        val engine = engineProvider() ?: throw TorrentEngineNotAvailableException()
        val bytes = obtainTorrentBytes()
        val metadata = engine.parseTorrent(bytes)
        // Metadata is applied before the engine starts, because a name change rebuilds the
        // destination.
        applyMetadata(metadata)
        File(downloadItem.folder).mkdirs()
        val newTask = engine.start(bytes, File(downloadItem.folder), resumeFile)
        task = newTask
        newTask.setDownloadLimit(downloadItem.speedLimit)
        downloadItem.status = DownloadStatus.Downloading
        // Only the first run sets the start time, so resuming keeps the original value.
        if (downloadItem.startTime == null) {
            downloadItem.startTime = System.currentTimeMillis()
        }
        saveState()
        onDownloadResumed()

        // Each iteration sleeps one second. With tick 30, resume data is requested (every 15th
        // tick) and state is saved (every 2nd tick).
        var tick = 0
        var status: TorrentTaskStatus
        while (true) {
            // Cancellation returns without calling `onDownloadFinished`, leaving completion to the
            // normal path only.
            if (!currentCoroutineContext().isActive) return
            status = newTask.status()
            lastStatus = status
            downloadItem.downloadedBytes = status.downloadedBytes
            // A total of zero (size not yet known) keeps the previous content length.
            if (status.totalBytes > 0) {
                downloadItem.contentLength = status.totalBytes
            }
            // Engine errors become exceptions that `resume` routes to `pause(e)`.
            status.error?.let { throw TorrentDownloadException(it) }
            val isChecking = status.state == TorrentTaskStatus.State.CheckingFiles ||
                status.state == TorrentTaskStatus.State.DownloadingMetadata
            // Completion is ignored while files are being checked or metadata fetched, since the
            // reported state is not final yet.
            if (status.isComplete && !isChecking) {
                // Cleared before stopping so the getters stop reporting live values. Stop failures
                // are ignored.
                task = null
                runCatching { newTask.stop() }
                break
            }
            tick++
            if (tick % 15 == 0) newTask.requestSaveResumeData()
            if (tick % 2 == 0) saveState()
            delay(1_000)
        }
        // Reports at least the full length. With a content length of 1000 and 990 downloaded, the
        // result is 1000; with 1010 downloaded, it is 1010.
        downloadItem.downloadedBytes = downloadItem.contentLength.coerceAtLeast(status.downloadedBytes)
        onDownloadFinished()
    }

    /**
     * Returns the bencoded `.torrent` for this item, served from the
     * cache file when it is present and not empty, and otherwise
     * resolved from the item's link via [TorrentMetadataResolver]. A
     * newly resolved blob is written to the cache right away.
     */
    private suspend fun obtainTorrentBytes(): ByteArray = withContext(Dispatchers.IO) {
        val cached = torrentCacheFile.takeIf { it.exists() }?.readBytes()
        // An empty cache file counts as missing and triggers a new resolve.
        if (cached != null && cached.isNotEmpty()) return@withContext cached

        // A missing resolver throws the same exception as a missing engine.
        val resolver = resolverProvider() ?: throw TorrentEngineNotAvailableException()
        val metadata = resolver.resolve(downloadItem.link)
        writeTorrentCache(metadata.rawTorrent)
        metadata.rawTorrent
    }

    private fun writeTorrentCache(bytes: ByteArray) {
        dataDir.mkdirs()
        torrentCacheFile.writeBytes(bytes)
    }

    private fun applyMetadata(metadata: TorrentMetadata) {
        downloadItem.infoHash = metadata.infoHash
        downloadItem.fileCount = metadata.files.size
        if (metadata.totalSize > 0) {
            downloadItem.contentLength = metadata.totalSize
        }
        if (downloadItem.name != metadata.name) {
            downloadItem.name = metadata.name
            // the output file is calculated from the item, so the
            // destination has to be rebuilt after a rename
            initializeDestination()
        }
    }

    /**
     * The task is detached first, then the polling coroutine is cancelled and joined, so the loop
     * never polls a task that is being stopped.
     */
    override suspend fun pause(throwable: Throwable) {
        boot()
        val current = task
        task = null
        activeDownloadScope?.coroutineContext?.job?.cancelAndJoin()
        activeDownloadScope = null
        if (current != null) {
            runCatching {
                // Resume data is requested before stopping. Failures in either call are swallowed
                // so cancellation still completes.
                current.requestSaveResumeData()
                current.stop()
            }
        }
        onDownloadCanceled(throwable)
    }

    override suspend fun reset() {
        pause()
        withContext(Dispatchers.IO) {
            // The `.torrent` cache is kept, so the link does not need resolving again after a
            // reset.
            resumeFile.delete()
            runCatching { destination.deleteOutputFile() }
        }
        lastStatus = null
        downloadItem.downloadedBytes = 0
        downloadItem.status = DownloadStatus.Added
        downloadItem.startTime = null
        downloadItem.completeTime = null
        saveState()
        downloadManager.onDownloadItemChange(downloadItem)
    }

    override fun getDownloadedSize(): Long {
        val status = lastStatus
        // Uses the live count only while a task exists; otherwise the stored item value.
        if (status != null && task != null) return status.downloadedBytes
        return downloadItem.downloadedBytes
    }

    override fun getLiveSpeed(): Long? {
        // Reports zero rather than null whenever no task is running.
        if (task == null) return 0L
        return lastStatus?.downloadRate ?: 0L
    }

    /** Latest status while a task is running, otherwise null. */
    fun liveStatus(): TorrentTaskStatus? = lastStatus?.takeIf { task != null }

    override suspend fun actualSaveState() {
        if (lastSavedItem != downloadItem) {
            downloadManager.dlListDb.update(downloadItem)
            lastSavedItem = downloadItem.copy()
        }
    }

    override suspend fun actualRestoreState() {
    }

    override fun reloadSettings() {
        // the speed limit is per item, there is nothing global to re-read
    }

    override suspend fun changeConfig(
        updater: (IDownloadItem) -> Unit,
        extraConfig: DownloadJobExtraConfig?,
    ): IDownloadItem {
        boot()
        val oldItem = downloadItem.copy()
        // The updater runs on a copy, so the current item stays unchanged until `applyFrom`.
        val newItem = oldItem.copy().also(updater)
        val oldOutput = downloadManager.calculateOutputFile(oldItem)
        val newOutput = downloadManager.calculateOutputFile(newItem)
        val outputFileChanged = oldOutput != newOutput

        if (outputFileChanged) {
            if (isDownloadActive.value) {
                // Stops an active download before moving its output.
                pause()
            }
            withContext(Dispatchers.IO) {
                destination.moveOutput(newOutput)
            }
        }
        downloadItem.applyFrom(newItem)
        if (outputFileChanged) {
            // The destination captures the output file when it is built, so it must be rebuilt
            // after a path change.
            initializeDestination()
        }
        // Applies a changed speed limit to a running task immediately.
        task?.setDownloadLimit(downloadItem.speedLimit)

        if (oldItem.link != downloadItem.link) {
            // Paused first, since pausing saves the old task's resume data once more.
            val wasActive = isDownloadActive.value
            if (wasActive) pause()
            // a different torrent entirely: the old cache/resume describe the old download
            withContext(Dispatchers.IO) {
                torrentCacheFile.delete()
                resumeFile.delete()
            }

            if (wasActive) {
                // restart so the new link is picked up
                scope.launch {
                    resume()
                }
            }
        }
        if (extraConfig != null) {
            extraConfigsReceived(extraConfig)
        }
        saveState()
        return downloadItem
    }

    override suspend fun extraConfigsReceived(config: DownloadJobExtraConfig) {
        // Only a torrent extra config carrying non-empty bytes replaces the cache; anything else
        // is ignored.
        when (config) {
            is TorrentDownloadJobExtraConfig -> {
                val bytes = config.torrentBytes
                if (bytes != null && bytes.isNotEmpty()) {
                    withContext(Dispatchers.IO) { writeTorrentCache(bytes) }
                }
            }
            else -> {}
        }
    }
}
