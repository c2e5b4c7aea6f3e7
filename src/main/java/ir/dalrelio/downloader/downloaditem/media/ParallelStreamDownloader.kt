/*
 * Downloads every stream of a FastPlan into its part file by splitting each stream into fixed-size
 * pieces and fetching each piece with its own HTTP Range request. Construction loads any matching
 * resume state; run() then pre-sizes the files and starts the configured number of coroutine
 * workers. Each worker claims pieces through nextPiece(), fetches them with
 * fetchPiece()/readRange(), and returns them through release(). The done and taken bitfields are
 * shared, and only read or changed under lock. A background loop saves the done bitfields every
 * two seconds, and the state is saved once more when run() ends.
 */
package ir.dalrelio.downloader.downloaditem.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * Downloads the FastPlan by issuing many HTTP Range requests — one per fixed-size piece —
 * across several concurrent connections, all writing into each stream's part-file at the
 * piece's offset.
 *
 * Fixed-size pieces give a uniform piece length across the whole download, so the resume
 * state is a completion bitfield per stream.
 */
class ParallelStreamDownloader(
    private val plan: FastPlan,
    private val partFiles: List<File>,
    private val stateFile: File,
    private val connections: Int = 4,
    private val pieceSize: Long = 4L shl 20,   // 4 MiB
    private val speedLimit: Long = 0,          // bytes/s shared across all workers; 0 = unlimited
) {
    /**
     * Rounds up. A 10 MiB stream with 4 MiB pieces gives (10+4-1)/4 = 3 pieces of 4, 4 and 2 MiB.
     * A zero-size stream gives no pieces.
     */
    private val pieceCounts = plan.streams.map { ((it.size + pieceSize - 1) / pieceSize).toInt() }
    private val done = pieceCounts.map { BooleanArray(it) }    // persisted completion, per piece
    private val taken = pieceCounts.map { BooleanArray(it) }   // handed to a worker this run
    private val lock = Any()
    /**
     * fetchPiece lowers this again for the bytes of a failed attempt, so it can move backwards.
     */
    val downloaded = AtomicLong(0)                             // bytes written, including pieces restored from the state file

    /**
     * loadState must run before finishedBytes() so that restored pieces are counted in downloaded.
     */
    init {
        loadState()
        downloaded.set(finishedBytes())
    }

    // Token-bucket state for the shared speed limit; only touched inside throttle()'s lock.
    private var bucketStart = System.nanoTime()
    /**
     * Bytes charged since bucketStart.
     */
    private var bucketBytes = 0L

    /** Byte range [start, end] a piece covers within its stream. */
    private fun pieceRange(stream: Int, piece: Int): LongRange {
        val start = piece.toLong() * pieceSize
        // Only the last piece can be shorter. For a 10 MiB stream, piece 2 covers 8 MiB up to
        // min(12 MiB, 10 MiB) - 1 = 10485759.
        val end = minOf(start + pieceSize, plan.streams[stream].size) - 1
        return start..end
    }

    private fun finishedBytes(): Long = synchronized(lock) {
        var total = 0L
        // Adds the inclusive length of every done piece.
        for (s in done.indices) for (p in done[s].indices) if (done[s][p]) {
            val r = pieceRange(s, p)
            total += r.last - r.first + 1
        }
        total
    }

    /**
     * A stream with zero pieces counts as complete, because all() on an empty array is true.
     */
    val isComplete: Boolean get() = synchronized(lock) { done.all { stream -> stream.all { it } } }

    // The state file records, per stream, a fingerprint (format id + size + piece size) and a
    // completion bitfield. Resume is only trusted when the fingerprint matches the current
    // plan AND the part-file still exists — otherwise we start clean.
    private fun loadState() {
        // A missing or unreadable file leaves every piece not done.
        val lines = runCatching { stateFile.readLines() }.getOrNull() ?: return
        if (lines.size != plan.streams.size) return
        // Each line must be "formatId size pieceSize bits", split on single spaces.
        val fields = lines.map { it.trim().split(" ") }
        val ok = fields.withIndex().all { (i, f) ->
            f.size == 4 && f[0] == plan.streams[i].formatId &&
                f[1] == plan.streams[i].size.toString() && f[2] == pieceSize.toString() &&
                f[3].length == pieceCounts[i] && partFiles[i].isFile
        }
        // One bad line discards the whole file, not just that stream.
        if (!ok) return
        // Any character other than '1' leaves the piece not done.
        fields.forEachIndexed { i, f -> f[3].forEachIndexed { p, c -> done[i][p] = c == '1' } }
    }

    /** Persists piece completion. Written to a sibling temp file and renamed into place so a
     * crash mid-write can never leave a torn state file. */
    fun saveState() {
        // Only the snapshot is taken under the lock, so file I/O never blocks workers.
        val text = synchronized(lock) {
            plan.streams.mapIndexed { i, s ->
                "${s.formatId} ${s.size} $pieceSize ${done[i].joinToString("") { b -> if (b) "1" else "0" }}"
            }.joinToString("\n")
        }
        // Write failures are swallowed, and the previous state file stays.
        runCatching {
            val tmp = File(stateFile.parentFile, stateFile.name + ".tmp")
            tmp.writeText(text)
            // The old file is removed first because File.renameTo is not guaranteed to replace an
            // existing target.
            stateFile.delete()
            tmp.renameTo(stateFile)
        }
    }

    /** Claims the first unfinished, unclaimed piece, scanning the streams in order, or
     * null when nothing remains for this run. */
    private fun nextPiece(): Pair<Int, Int>? = synchronized(lock) {
        // Streams are scanned in order and pieces front to back, so workers fill stream 0 first.
        for (s in done.indices) for (p in done[s].indices) {
            if (!done[s][p] && !taken[s][p]) {
                taken[s][p] = true
                return s to p
            }
        }
        null
    }

    /**
     * Called from the worker's finally, so a claim is always dropped even on error or
     * cancellation.
     */
    private fun release(stream: Int, piece: Int, finished: Boolean) = synchronized(lock) {
        taken[stream][piece] = false
        if (finished) done[stream][piece] = true
    }

    /** Charges [bytes] to the shared token bucket and sleeps just long enough to keep the
     * aggregate download speed ≤ [speedLimit]; a no-op with no limit. The bucket is reset
     * once its window exceeds 5s.
     *
     * The sleep happens outside the lock — under it we only compute how long the caller
     * should wait. */
    @Throws(InterruptedException::class)
    private fun throttle(bytes: Int) {
        if (speedLimit <= 0) return
        // Example: with a limit of 1,000,000 B/s, 0.5 s elapsed allows 500,000 bytes. If 600,000
        // have been charged, the caller sleeps (100,000 × 1000) / 1,000,000 = 100 ms.
        val sleepMs = synchronized(lock) {
            bucketBytes += bytes
            val elapsed = (System.nanoTime() - bucketStart) / 1_000_000_000.0
            val allowed = elapsed * speedLimit
            // The reset happens after allowed is computed, so this call is still judged against
            // the old window.
            if (elapsed > 5.0) { bucketStart = System.nanoTime(); bucketBytes = 0 }
            if (bucketBytes > allowed) ((bucketBytes - allowed) * 1000 / speedLimit).toLong() else 0L
        }
        // A single call sleeps at most one second, and it blocks the calling IO thread.
        if (sleepMs > 0) Thread.sleep(minOf(sleepMs, 1000L))
    }

    /**
     * Downloads every piece that isn't already done, with [connections] concurrent workers,
     * checkpointing state every ~2s. Each remaining piece is one HTTP Range request. A piece
     * that fails to complete is not marked done, so the resume state re-fetches it.
     */
    suspend fun run(): Unit = withContext(Dispatchers.IO) {
        // Pre-size each part file so workers can write at any offset without extending it.
        partFiles.forEachIndexed { i, f ->
            RandomAccessFile(f, "rw").use { raf -> if (raf.length() != plan.streams[i].size) raf.setLength(plan.streams[i].size) }
        }
        // Wait (at most 30s) until the latest stream's URL becomes available; availableAt is in seconds.
        val waitUntil = plan.streams.mapNotNull { it.availableAt }.maxOrNull()?.let { it * 1000 }
        if (waitUntil != null) {
            val waitMs = waitUntil - System.currentTimeMillis()
            // Adds 250 ms of margin but never waits more than 30 s.
            if (waitMs > 0) delay(minOf(waitMs + 250, 30_000))
        }
        try {
            coroutineScope {
                // This loop never ends by itself; it is cancelled once the workers are done.
                launch {
                    while (true) {
                        delay(2_000)
                        saveState()
                    }
                }
                // Each worker loops until no unclaimed piece is left.
                val workers = List(connections) {
                    launch(Dispatchers.IO) {
                        while (true) {
                            val (s, p) = nextPiece() ?: break
                            var finished = false
                            try {
                                fetchPiece(s, p)
                                finished = true
                            } finally {
                                // Un-claim the piece and mark it done only if it finished, so a
                                // piece that dies (error or cancellation) can be taken again.
                                release(s, p, finished)
                            }
                        }
                    }
                }
                // Cancelling the save loop lets coroutineScope return once all workers have
                // finished.
                workers.forEach { it.join() }
                coroutineContext.job.children.forEach { it.cancel() }
            }
        } finally {
            // A cancelled run must still checkpoint what finished.
            withContext(NonCancellable) { saveState() }
        }
    }

    /** One range GET for [piece] of [stream], retried up to [MAX_ATTEMPTS] times on
     * IOExceptions other than [StreamUrlExpiredException]. Bytes a failed attempt counted
     * into [downloaded] are subtracted again before the next attempt. A short read that
     * survives all retries fails the piece instead of being marked done. */
    private suspend fun fetchPiece(stream: Int, piece: Int) {
        val spec = plan.streams[stream]
        val range = pieceRange(stream, piece)
        val expectedBytes = range.last - range.first + 1
        var attempt = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            // A new cell for each attempt, so received only counts this attempt's bytes.
            val received = LongArray(1) // mutable cell readRange advances as it writes
            try {
                readRange(spec, partFiles[stream], range, received)
                // readRange stops quietly at end of stream, so a short body is caught here.
                if (received[0] != expectedBytes) {
                    throw java.io.IOException("piece ended early (${received[0]} of $expectedBytes bytes)")
                }
                return
            } catch (e: Throwable) {
                downloaded.addAndGet(-received[0]) // only back out THIS attempt's accounting
                // Expired URLs and non-IO errors, including CancellationException (which is an
                // IllegalStateException), are rethrown at once.
                if (e is StreamUrlExpiredException || e !is java.io.IOException) throw e
                currentCoroutineContext().ensureActive() // never retry a cancellation
                attempt++
                if (attempt >= MAX_ATTEMPTS) throw e
                // Waits 500, 1000, 1500, then 2000 ms between the five attempts.
                delay(500L * attempt) // linear backoff
            }
        }
    }

    companion object {
        /**
         * The total number of tries per piece, counting the first.
         */
        private const val MAX_ATTEMPTS = 5
    }

    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class) // invokeOnCompletion(onCancelling = true)
    private suspend fun readRange(spec: StreamSpec, file: File, range: LongRange, received: LongArray) {
        // Every attempt opens a fresh connection.
        val conn = (URI(spec.url).toURL().openConnection() as HttpURLConnection)
        // A dying session must not wedge: cancellation closes the connection so a blocking wait
        // for the response unblocks. It runs on its own thread, since disconnect() waits for a
        // body read in progress.
        val onCancel = kotlinx.coroutines.currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { thread { runCatching { conn.disconnect() } } }
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            spec.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // The Range bounds are inclusive; for example, a first 4 MiB piece asks for
            // bytes=0-4194303.
            conn.setRequestProperty("Range", "bytes=${range.first}-${range.last}")
            val code = conn.responseCode
            when {
                // These codes are treated as an expired URL and are never retried by fetchPiece.
                code == 403 || code == 404 || code == 410 ->
                    throw StreamUrlExpiredException("stream URL refused (HTTP $code)")
                // A 200 carries the whole body from offset 0, so it is only accepted when this
                // piece spans the entire stream.
                code != 206 && !(code == 200 && range.first == 0L && range.last == spec.size - 1) ->
                    throw java.io.IOException("unexpected HTTP $code")
            }
            // Each request uses its own file handle and writes only its own offsets.
            RandomAccessFile(file, "rw").use { raf ->
                raf.seek(range.first)
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    val expected = range.last - range.first + 1
                    while (received[0] < expected) {
                        currentCoroutineContext().ensureActive()
                        // Never asks for more than the piece still needs, so it cannot write into
                        // the next piece.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), expected - received[0]).toInt())
                        // A short count is left for fetchPiece to reject.
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        received[0] += n
                        downloaded.addAndGet(n.toLong())  // this range's own bytes only
                        throttle(n)
                    }
                }
            }
        } finally {
            // Removes the completion handler from the job once this request is over.
            onCancel.dispose()
            conn.disconnect()
        }
    }
}
