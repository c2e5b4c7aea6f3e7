/*
 * Prepares torrents for libtorrent4j and converts its results back into the downloader's own
 * types. Magnet links get extra public trackers appended before use. A live handle gets the
 * tracker tiers and web seeds parsed from the raw .torrent bytes. libtorrent's TorrentInfo and
 * status state are mapped to TorrentMetadata and TorrentTaskStatus.State. The only state these
 * private helpers share is the FALLBACK_TRACKERS list.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.libtorrent4j.AddTorrentParams
import org.libtorrent4j.AlertListener
import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus
import org.libtorrent4j.alerts.Alert
import org.libtorrent4j.alerts.AlertType
import org.libtorrent4j.alerts.SaveResumeDataAlert
import org.libtorrent4j.swig.torrent_flags_t

/**
 * Well-known public trackers added to public torrents and magnet links.
 */
private val FALLBACK_TRACKERS = listOf(
    "udp://tracker.opentrackr.org:1337/announce",
    "udp://open.demonii.com:1337/announce",
    "udp://open.stealth.si:80/announce",
    "udp://tracker.torrent.eu.org:451/announce",
    "udp://exodus.desync.com:6969/announce",
    "udp://tracker.qu.ax:6969/announce",
    "udp://tracker.dler.org:6969/announce",
    "udp://explodie.org:6969/announce",
    "udp://tracker.theoks.net:6969/announce",
    "http://tracker.opentrackr.org:1337/announce",
)

/**
 * Returns [magnet] followed by one `&tr=` parameter for every fallback tracker not already
 * present in it, either plain or URL-encoded.
 */
private fun withFallbackTrackers(magnet: String): String {
    // Both forms are checked because a magnet's tr values may be encoded or not; the match is a
    // plain substring test over the whole link.
    val missing = FALLBACK_TRACKERS.filterNot { tracker ->
        val encoded = java.net.URLEncoder.encode(tracker, Charsets.UTF_8)
        magnet.contains(encoded) || magnet.contains(tracker)
    }
    val appended = missing.joinToString("") { "&tr=${java.net.URLEncoder.encode(it, Charsets.UTF_8)}" }
    return magnet + appended
}

/**
 * Adds trackers and web seeds from a raw .torrent's metadata to [handle], one tier per tracker
 * group, skipping URLs the handle already has, then forces a reannounce.
 *
 * Private torrents keep only their own trackers; public ones also get [FALLBACK_TRACKERS] as a
 * last tier. Failures are ignored.
 */
private fun addTrackersAndSeeds(handle: TorrentHandle, torrentBytes: ByteArray) {
    // If parsing fails, EMPTY is used instead of throwing, so the handle is still reannounced.
    val links = runCatching { TorrentFileLinks.read(torrentBytes) }.getOrElse { TorrentFileLinks.EMPTY }
    // Seeded with the handle's current URLs; add() below doubles as the duplicate check, so a URL
    // repeated across groups is added only once.
    val existingUrls = runCatching { handle.trackers().map { it.url() }.toHashSet() }.getOrElse { HashSet() }
    var tierIndex = 0
    // For a public file with two tracker groups, the file's groups become tiers 0 and 1 and the
    // fallback list becomes tier 2.
    val tierSources = if (links.isPrivate) {
        links.trackerTiers
    } else {
        links.trackerTiers + listOf(FALLBACK_TRACKERS)
    }
    tierSources.forEach { tierUrls ->
        for (url in tierUrls) {
            if (!existingUrls.add(url)) continue
            runCatching {
                val entry = AnnounceEntry(url)
                entry.tier(tierIndex.toShort())
                handle.addTracker(entry)
            }
        }
        // Incremented once per group even when all its URLs were skipped, so a tier number always
        // equals the group's position.
        tierIndex++
    }
    links.webSeeds.forEach { runCatching { handle.addUrlSeed(it) } }
    runCatching { handle.forceReannounce() }
}

/** Builds [TorrentMetadata] from a libtorrent4j [TorrentInfo] and the raw .torrent bytes. */
private fun TorrentInfo.toMetadata(torrentBytes: ByteArray): TorrentMetadata {
    val fs = files()
    val entries = (0 until fs.numFiles()).map { i ->
        TorrentFileEntry(path = fs.filePath(i), size = fs.fileSize(i))
    }
    return TorrentMetadata(
        name = name(),
        totalSize = totalSize(),
        infoHash = infoHash().toHex(),
        files = entries,
        rawTorrent = torrentBytes,
    )
}

/**
 * Maps libtorrent's state enum to [TorrentTaskStatus.State].
 */
private fun TorrentStatus.State.toState(): TorrentTaskStatus.State = when (this) {
    // Both checking phases collapse into CheckingFiles; any libtorrent state not listed here maps
    // to Unknown.
    TorrentStatus.State.CHECKING_FILES,
    TorrentStatus.State.CHECKING_RESUME_DATA -> TorrentTaskStatus.State.CheckingFiles
    TorrentStatus.State.DOWNLOADING_METADATA -> TorrentTaskStatus.State.DownloadingMetadata
    TorrentStatus.State.DOWNLOADING -> TorrentTaskStatus.State.Downloading
    TorrentStatus.State.FINISHED -> TorrentTaskStatus.State.Finished
    TorrentStatus.State.SEEDING -> TorrentTaskStatus.State.Seeding
    else -> TorrentTaskStatus.State.Unknown
}

/*
 * Runs torrent downloads through a single libtorrent4j session that is created on first use,
 * turning .torrent bytes or magnet links into metadata and wrapping each started download in a
 * task object. The task object reports progress, caps speed and stops the download. Shared state
 * is the session plus a map from info-hash hex to resume-file target. `start` registers a target,
 * the alert listener writes resume data into it, and `stop` waits on that write and then
 * unregisters it. `session()` must run before any `TorrentInfo` is built, because starting it
 * loads the native library.
 */

/**
 * [TorrentEngine] backed by libtorrent4j. One SessionManager is shared by this engine; each
 * torrent is its own download. The resume target stashed in [resumeTargets] receives resume-data
 * alerts from [onResumeData].
 */
public class LibTorrentEngine(
    private val nativeDir: File,
    private val workDir: File,
) : TorrentEngine {

    /**
     * Guards only the creation of the session; the session itself is used without this lock
     * afterwards.
     */
    private val sessionLock = Any()
    /**
     * Entries are added in `start` and removed at the end of `stop`; alerts for hashes not present
     * here are ignored.
     */
    private val resumeTargets = ConcurrentHashMap<String, ResumeTarget>()

    @Volatile
    private var session: SessionManager? = null

    /**
     * `waiter` is set by `stop` and completed by `onResumeData`, letting `stop` block until the
     * resume file has been written.
     */
    private class ResumeTarget(val file: File) {
        @Volatile var waiter: CompletableDeferred<Unit>? = null
    }

    /**
     * Double-checked lazy start: the unlocked read of the volatile field is the fast path, and the
     * second check inside the lock keeps two racing threads from starting two sessions.
     */
    private fun session(): SessionManager = session ?: synchronized(sessionLock) {
        session ?: run {
            NativeLibraryLoader.ensureLoaded(nativeDir)
            val pack = SettingsPack()
                .activeDownloads(DEFAULT_ACTIVE_DOWNLOADS)
                .activeLimit(DEFAULT_ACTIVE_LIMIT)
            val manager = SessionManager(false)
            manager.addListener(object : AlertListener {
                override fun types(): IntArray = intArrayOf(AlertType.SAVE_RESUME_DATA.swig())
                override fun alert(alert: Alert<*>) {
                    if (alert is SaveResumeDataAlert) onResumeData(alert)
                }
            })
            // The field is assigned only after `start`, so the unlocked fast path never hands out
            // a manager that has not started.
            manager.start(SessionParams(pack).apply { setPosixDiskIO() })
            session = manager
            manager
        }
    }

    /**
     * Runs on the session's alert thread; a handle whose hash cannot be read is dropped silently.
     */
    private fun onResumeData(alert: SaveResumeDataAlert) {
        val hash = runCatching { alert.handle().infoHash().toHex() }.getOrNull() ?: return
        val target = resumeTargets[hash] ?: return
        // Write failures are swallowed, but the waiter is still completed below, so `stop` does
        // not sit out its full timeout because of an I/O error.
        runCatching {
            val bytes = AddTorrentParams.writeResumeDataBuf(alert.params())
            target.file.parentFile?.mkdirs()
            // Writing a sibling temp file and renaming it replaces the resume file in one step; if
            // the rename fails, it falls back to overwriting the file directly.
            val tmp = File(target.file.path + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target.file)) {
                target.file.writeBytes(bytes)
                tmp.delete()
            }
        }
        target.waiter?.complete(Unit)
    }

    override fun parseTorrent(torrentBytes: ByteArray): TorrentMetadata {
        // starting the session loads the native library TorrentInfo needs
        session()
        return TorrentInfo(torrentBytes).toMetadata(torrentBytes)
    }

    override suspend fun fetchMagnetMetadata(magnet: String, timeoutSeconds: Int): TorrentMetadata {
        // `fetchMagnet` blocks for up to `timeoutSeconds`, so it is moved off the caller's
        // dispatcher; a null result becomes a user-facing exception.
        return withContext(Dispatchers.IO) {
            val manager = session()
            workDir.mkdirs()
            val bytes = manager.fetchMagnet(withFallbackTrackers(magnet), timeoutSeconds, workDir)
                ?: throw TorrentDownloadException(
                    "Couldn't get torrent info from this magnet link in $timeoutSeconds seconds. " +
                        "Check your connection or try again later (it may have no peers)."
                )
            TorrentInfo(bytes).toMetadata(bytes)
        }
    }

    override fun start(torrentBytes: ByteArray, saveDir: File, resumeFile: File): TorrentTask {
        val manager = session()
        val info = TorrentInfo(torrentBytes)
        val hash = info.infoHash().toHex()
        // register the resume target before anything can produce resume data
        resumeTargets[hash] = ResumeTarget(resumeFile)
        saveDir.mkdirs()

        // A zero-length resume file is treated as absent, so the torrent starts without resume
        // data instead of being handed an empty buffer.
        val resumeData = resumeFile.takeIf { it.exists() && it.length() > 0 }
        manager.download(info, saveDir, resumeData, null, null, torrent_flags_t())
        // The handle may not exist yet right after `download`; in that case extra trackers and
        // seeds are not added.
        val handle = manager.find(info.infoHash())
        if (handle != null && handle.isValid) addTrackersAndSeeds(handle, torrentBytes)

        return LibTorrentTask(manager, info, hash)
    }

    private inner class LibTorrentTask(
        private val manager: SessionManager,
        private val info: TorrentInfo,
        private val hash: String,
    ) : TorrentTask {
        private val fileStorage by lazy { info.files() }

        /**
         * The cached handle is reused while it stays valid; `pendingLimit` keeps the last
         * requested limit so it can be applied to a handle found later.
         */
        private var cachedHandle: TorrentHandle? = null
        private var pendingLimit: Long? = null

        private fun handle(): TorrentHandle? {
            cachedHandle?.let { if (it.isValid) return it }
            val h = manager.find(info.infoHash())
            if (h != null && h.isValid) {
                cachedHandle = h
                // re-apply a speed limit the user set before libtorrent created the handle
                pendingLimit?.let { applyLimit(h, it) }
                return h
            }
            return null
        }

        override fun status(): TorrentTaskStatus {
            // With no handle yet, the task reports CheckingFiles with nothing downloaded and the
            // full torrent size.
            val h = handle() ?: return TorrentTaskStatus(
                state = TorrentTaskStatus.State.CheckingFiles,
                downloadedBytes = 0, totalBytes = info.totalSize(),
                downloadRate = 0, peers = 0, seeds = 0, error = null,
            )
            val st = h.status(TorrentHandle.QUERY_ACCURATE_DOWNLOAD_COUNTERS)
            val code = st.errorCode()
            // If per-file progress cannot be read, an empty list is reported and the rest of the
            // status still comes through.
            val files = runCatching {
                val fp = h.fileProgress()
                (0 until fileStorage.numFiles()).map { i ->
                    TorrentFileProgress(
                        path = fileStorage.filePath(i),
                        size = fileStorage.fileSize(i),
                        downloaded = fp.getOrElse(i) { 0L },
                    )
                }
            }.getOrDefault(emptyList())
            val downloaded = st.totalWantedDone()
            val wanted = st.totalWanted()
            return TorrentTaskStatus(
                state = st.state().toState(),
                downloadedBytes = downloaded,
                // wanted falls back to the torrent total when it is 0
                totalBytes = if (wanted > 0) wanted else info.totalSize(),
                downloadRate = st.downloadPayloadRate().toLong(),
                peers = st.numPeers(),
                seeds = st.numSeeds(),
                error = if (code != null && code.isError) code.message else null,
                uploadRate = st.uploadPayloadRate().toLong(),
                piecesTotal = info.numPieces(),
                piecesDone = st.numPieces(),
                pieceLength = info.pieceLength().toLong(),
                piecesInProgress = runCatching { h.downloadQueue.size }.getOrDefault(0),
                swarmSeeds = st.numComplete(),
                swarmPeers = st.numIncomplete(),
                files = files,
            )
        }

        override fun setDownloadLimit(bytesPerSecond: Long) {
            pendingLimit = bytesPerSecond
            handle()?.let { applyLimit(it, bytesPerSecond) }
        }

        private fun applyLimit(h: TorrentHandle, bytesPerSecond: Long) {
            // Clamps into int range: 5_000_000_000 becomes Int.MAX_VALUE, and -1 becomes 0.
            h.setDownloadLimit(bytesPerSecond.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        }

        override fun requestSaveResumeData() {
            // The result arrives later through `onResumeData`; without a handle the request is
            // skipped.
            handle()?.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
        }

        override suspend fun stop() {
            withContext(Dispatchers.IO) {
                val h = handle() ?: return@withContext
                val target = resumeTargets[hash]
                val waiter = CompletableDeferred<Unit>()
                // The waiter is attached before the save request, so a fast alert cannot complete
                // before anyone is waiting.
                target?.waiter = waiter
                h.pause()
                h.saveResumeData(TorrentHandle.SAVE_INFO_DICT)
                // let the resume file land on disk before the handle is dropped
                withTimeoutOrNull(5_000) { waiter.await() }
                // drop the handle but keep the session up for other downloads
                manager.remove(h)
                // remove() only requests removal; wait for the handle to be gone.
                withTimeoutOrNull(5_000) {
                    // Polls every 100 ms for up to 5 seconds, which comes to about 50 checks.
                    while (true) {
                        val still = manager.find(info.infoHash())
                        if (still == null || !still.isValid) break
                        delay(100)
                    }
                }
                // Clearing the cache and the target means later `handle()` calls look the handle
                // up again, and any further resume alerts for this hash are ignored.
                cachedHandle = null
                resumeTargets.remove(hash)
            }
        }
    }

    private companion object {
        /**
         * Passed to `SettingsPack` when the session is first started.
         */
        const val DEFAULT_ACTIVE_DOWNLOADS = 64
        const val DEFAULT_ACTIVE_LIMIT = 128
    }
}
