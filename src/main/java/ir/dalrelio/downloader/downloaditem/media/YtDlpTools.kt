/*
 * Finds or downloads a yt-dlp executable in a bin directory, refreshes it at most once per
 * interval, and runs it to turn a page link into media metadata. ensureYtDlp holds a mutex over
 * install and update. On macOS a zip build is checked against the release checksum list and
 * unpacked. Later builds are staged beside it and swapped in only when the start counter shows no
 * yt-dlp child running. fetchMetadata builds a -J command from shared flags, format selection, an
 * optional cookie file and a referer, then parses the JSON into MediaMetadata and caches the raw
 * JSON on disk. Links whose anonymous fetch failed with a login-like error are remembered, so
 * later fetches send cookies straight away.
 */
package ir.dalrelio.downloader.downloaditem.media

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Locates/installs yt-dlp + ffmpeg and turns raw yt-dlp JSON into [MediaMetadata].
 */
class YtDlpTools(private val binDir: File) {
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    /**
     * Suffix added to every tool name in findTool and to the app's own copy, so on Windows the
     * lookup is for "yt-dlp.exe" and "ffmpeg.exe".
     */
    private val exe = if (isWindows) ".exe" else ""

    // Number of running yt-dlp processes, so a staged macOS update isn't swapped in under them.
    private val runningProcesses = AtomicInteger(0)

    /**
     * The companion helpers are pure string work, so callers can use them without an instance or a
     * bin directory.
     */
    companion object {
        // Self-update at most once every three days.
        private const val UPDATE_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000L

        /** How long an extracted info.json is reused before re-querying the page. */
        const val INFO_MAX_AGE_MS = 2 * 60 * 60 * 1000L

        /** yt-dlp error text that suggests the media is protected and needs a login / cookies. */
        private val LOGIN_HINTS = Regex(
            "sign in|log ?in|login|private video|members|age.?restrict|confirm your age|" +
                "inappropriate|--cookies|authenticat|registered users|subscri|premium|not a bot",
            RegexOption.IGNORE_CASE,
        )
        // Every asset name, including the SHA2-256SUMS list, is appended to this base to form its
        // download URL.
        private const val RELEASE_BASE = "https://github.com/yt-dlp/yt-dlp/releases/latest/download"
        private const val MAC_ZIP = "yt-dlp_macos.zip"
        private const val MAC_DIR_NAME = "yt-dlp_macos"

        /**
         * The last `ERROR:` line from yt-dlp output, with a leading `[youtube]` tag dropped, so the
         * UI shows the message itself instead of a raw stderr dump.
         */
        fun errorMessageFrom(output: String): String? =
            output.lineSequence()
                .map { it.trim() }
                .lastOrNull { it.startsWith("ERROR:") }
                ?.removePrefix("ERROR:")
                ?.trim()
                ?.removePrefix("[youtube]")
                ?.trim()

        /** Make [title] safe as a file name with the final [ext]. */
        fun safeFileName(title: String, ext: String): String {
            // Path separators, wildcard and reserved characters, and control characters become
            // spaces. Whitespace runs then collapse, spaces and then dots are trimmed, the result
            // is capped at 180 chars, and a blank result becomes "video". Example: "a/b: c." → "a
            // b  c." → "a b c." → "a b c".
            var base = title.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
                .trim('.')
                .take(180)
                .ifBlank { "video" }
            // The 180-char cap applies only to the base, so the extension is always kept whole.
            return "$base.$ext"
        }
    }

    /**
     * Single-file copy the app downloads itself; only this copy is ever self-updated.
     */
    private val ownYtDlp: File get() = File(binDir, "yt-dlp$exe")
    /**
     * Holds System.currentTimeMillis() as text. Both installers write it, and both update checks
     * read and rewrite it.
     */
    private val updateStampFile: File get() = File(binDir, ".yt-dlp-updated")
    /**
     * macOS layout: the runnable binary is binDir/yt-dlp_macos/yt-dlp_macos, and a staged update
     * waits in binDir/yt-dlp_macos.new.
     */
    private val macDir: File get() = File(binDir, MAC_DIR_NAME)
    private val macStagedDir: File get() = File(binDir, "$MAC_DIR_NAME.new")
    private val macExe: File get() = File(macDir, MAC_DIR_NAME)

    /** Extracted info.json files for captures, kept next to [binDir]. */
    private val infoCacheDir: File get() = File(binDir.parentFile ?: binDir, "media-info")

    /** Start yt-dlp process and track exit. */
    fun start(builder: ProcessBuilder): Process =
        builder.start().also { process ->
            runningProcesses.incrementAndGet()
            // The count rises only after builder.start() returns, so a launch that throws never
            // changes it. Processes started directly, as in installedVersion, maybeSelfUpdate and
            // the unzip step, are not counted.
            process.whenExited { runningProcesses.decrementAndGet() }
        }

    /** app bin dir first (own copy), then $PATH, then common install dirs. */
    private fun searchPath(): List<String> {
        // A missing PATH gives an empty string, and the blank filter then leaves no entries.
        val pathEntries = (System.getenv("PATH") ?: "")
            .split(File.pathSeparator)
            .filter { it.isNotBlank() }
        // distinct keeps the first occurrence, so the order stays binDir, then PATH, then the
        // fixed install dirs, even when PATH repeats one of them.
        return (listOf(binDir.absolutePath) + pathEntries + extraPaths).distinct()
    }

    /**
     * The first candidate that is a regular file with execute permission wins; null when no
     * directory has one.
     */
    private fun findTool(name: String): File? =
        searchPath().map { File(it, "$name$exe") }.firstOrNull { it.isFile && it.canExecute() }

    /**
     * On macOS an executable unpacked build takes precedence over any single-file yt-dlp on the
     * search path.
     */
    fun findYtDlp(): File? =
        if (isMac && macExe.isFile && macExe.canExecute()) macExe else findTool("yt-dlp")

    /**
     * Whether this returns null decides the format arguments, the --ffmpeg-location flag and the
     * info cache key.
     */
    fun findFfmpeg(): File? = findTool("ffmpeg")

    /**
     * Searched after PATH. Being a property initialised in the constructor, it is ready before any
     * lookup runs.
     */
    private val extraPaths =
        listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin", "/bin")

    /** Serialises [ensureYtDlp] so only one install/update runs at a time. */
    private val installLock = Mutex()

    // Links that previously needed a login, so later fetches send cookies up front.
    private val loginLinks: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /**
     * The mutex spans the whole check, install and update. readInfo calls this on every
     * extraction, so a concurrent caller waits rather than starting a second install.
     */
    suspend fun ensureYtDlp(): File = installLock.withLock {
        withContext(Dispatchers.IO) {
            if (isMac) {
                // A staged build is swapped in first, so the checks below see the newest build.
                applyStagedMacUpdate()
                if (!macExe.canExecute()) {
                    // If the zip build installs, a leftover single-file own copy is deleted. If it
                    // fails, the error is rethrown only when no other yt-dlp exists on the search
                    // path; otherwise control falls through to the generic lookup.
                    val built = runCatching { installMacBuild(macDir) }
                    if (built.isSuccess) ownYtDlp.takeIf { it.isFile }?.delete()
                    built.exceptionOrNull()?.let { if (findTool("yt-dlp") == null) throw it }
                }
                if (macExe.canExecute()) {
                    // The staged update runs on a background thread, so the current build is
                    // returned at once.
                    maybeUpdateMacBuild()
                    return@withContext macExe
                }
            }
            // Reached on non-macOS, or on macOS when the zip build could not be made runnable.
            // There install() fetches the single-file yt-dlp_macos asset.
            val found = findYtDlp() ?: install()
            // A yt-dlp found on PATH or in a system dir is never updated by this class.
            if (found == ownYtDlp) maybeSelfUpdate(found)
            found
        }
    }

    /**
     * The macOS build comes as a zip: download it and its SHA2-256SUMS, verify, unpack to [into]
     * (which then holds the `yt-dlp_macos` binary), mark it executable and write the update stamp.
     */
    private fun installMacBuild(into: File) {
        binDir.mkdirs()
        // Working names distinct from the final paths, so a partial download or unpack never sits
        // where findYtDlp looks.
        val zip = File(binDir, "$MAC_ZIP.download")
        val unpackDir = File(binDir, "$MAC_DIR_NAME.unpack")
        try {
            downloadTo("$RELEASE_BASE/$MAC_ZIP", zip)
            // Each checksum line is "<hash> <name>", or "<hash> *<name>" in binary mode. Only
            // lines that split into exactly two fields are used, and the '*' is stripped before
            // comparing names.
            val expected = downloadText("$RELEASE_BASE/SHA2-256SUMS")
                .lineSequence()
                .map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size == 2 && it[1].trimStart('*') == MAC_ZIP }
                ?.get(0)
                ?.lowercase()
                ?: throw MediaDownloadException("yt-dlp checksum list has no $MAC_ZIP")
            // sha256 returns lowercase hex, matching the lowercased expected value.
            if (sha256(zip) != expected) throw MediaDownloadException("downloaded yt-dlp failed its checksum")

            // Clears leftovers from an earlier failed attempt before unpacking.
            unpackDir.deleteRecursively()
            unpackDir.mkdirs()
            // -o overwrites without prompting, and -q keeps output short. stderr is merged, so one
            // stream is drained.
            val unzip = ProcessBuilder("/usr/bin/unzip", "-q", "-o", zip.absolutePath, "-d", unpackDir.absolutePath)
                .redirectErrorStream(true)
                .start()
            // The output is read to the end before waitFor, so unzip cannot block on a full pipe.
            unzip.inputStream.bufferedReader().readText()
            // A timeout throws before exitValue is called, because || short-circuits.
            if (!unzip.waitFor(5, TimeUnit.MINUTES) || unzip.exitValue() != 0) {
                throw MediaDownloadException("could not unpack yt-dlp")
            }
            val unpackedExe = File(unpackDir, MAC_DIR_NAME)
            if (!unpackedExe.isFile) throw MediaDownloadException("unexpected yt-dlp package layout")
            unpackedExe.setExecutable(true)

            // Any existing target is removed first, since renaming onto an existing directory can
            // fail.
            into.deleteRecursively()
            if (!unpackDir.renameTo(into)) throw MediaDownloadException("could not install yt-dlp into $binDir")
            // The stamp is written for staged installs too, which postpones the next update check.
            updateStampFile.writeText(System.currentTimeMillis().toString())
        } catch (e: MediaDownloadException) {
            // Errors already carrying a user-facing message pass through unchanged; anything else
            // is wrapped with its own message.
            throw e
        } catch (e: Exception) {
            throw MediaDownloadException("could not download yt-dlp: ${e.message}")
        } finally {
            // Runs on success too. After a successful rename unpackDir no longer exists, so only
            // the zip is removed.
            zip.delete()
            unpackDir.deleteRecursively()
        }
    }

    /** Stage the latest macOS build in the background unless we've already checked lately. */
    private fun maybeUpdateMacBuild() {
        // A missing or unparsable stamp counts as 0, so the check runs.
        val lastCheck = runCatching { updateStampFile.readText().trim().toLong() }.getOrDefault(0L)
        if (System.currentTimeMillis() - lastCheck < UPDATE_INTERVAL_MS) return
        // The stamp is refreshed before the check starts, so a failed or offline check still waits
        // a full interval before the next try.
        updateStampFile.writeText(System.currentTimeMillis().toString())
        Thread {
            runCatching {
                val latest = latestReleaseTag() ?: return@runCatching
                val current = installedVersion(macExe)
                // Plain string comparison of version texts. An unknown installed version always
                // leads to a staged install.
                if (current != null && latest <= current) return@runCatching
                // This only stages the build. applyStagedMacUpdate swaps it in on a later
                // ensureYtDlp call, and any error here is swallowed by runCatching.
                installMacBuild(macStagedDir)
            }
        }.apply {
            isDaemon = true
            name = "yt-dlp-update"
            start()
        }
    }

    /** Swap a freshly-staged macOS build in once no yt-dlp subprocess is running. Keeps the previous build if the swap fails. */
    private fun applyStagedMacUpdate() {
        val staged = macStagedDir
        // Without a staged binary, or while a counted yt-dlp child is running, the swap is left
        // for a later call.
        if (!File(staged, MAC_DIR_NAME).isFile || runningProcesses.get() > 0) return
        // A stale backup from an earlier swap is cleared first, so the rename below can succeed.
        val backup = File(binDir, "$MAC_DIR_NAME.old").apply { deleteRecursively() }
        if (macDir.exists() && !macDir.renameTo(backup)) return // can't move it aside → don't swap
        if (!staged.renameTo(macDir)) {
            backup.renameTo(macDir) // restore so we keep a working build
            return
        }
        // The old build is discarded only after the staged one is in place.
        backup.deleteRecursively()
    }

    /** Last line of `yt-dlp --version`, compared lexicographically against the release tag. */
    private fun installedVersion(exe: File): String? = runCatching {
        // Not counted in runningProcesses. Output is read to the end first; a process still alive
        // after two minutes is killed. Any exception yields null.
        val p = ProcessBuilder(exe.absolutePath, "--version").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        if (!p.waitFor(2, TimeUnit.MINUTES)) p.destroyForcibly()
        out.lineSequence().lastOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }.getOrNull()

    /** The latest release tag (yt-dlp versions) from GitHub's /releases/latest redirect, or null. */
    private fun latestReleaseTag(): String? {
        val conn =
            (URI("https://github.com/yt-dlp/yt-dlp/releases/latest").toURL().openConnection() as HttpURLConnection)
                .apply {
                    // Redirects are off so the Location header of the first response can be read.
                    instanceFollowRedirects = false
                    connectTimeout = 20_000
                    readTimeout = 20_000
                }
        return try {
            // Reading responseCode sends the request. A Location ending ".../tag/X" gives "X";
            // with no "/tag/" the "" default is blank, so the result is null.
            conn.responseCode // /releases/latest answers a redirect to /releases/tag/<version>
            conn.getHeaderField("Location")?.substringAfterLast("/tag/", "")?.takeIf { it.isNotBlank() }
        } finally {
            conn.disconnect()
        }
    }

    /** Open a download URL, following up to 10 redirects manually; anything but a final 200 fails. */
    private fun openFollowingRedirects(url: String): HttpURLConnection {
        var target = URI(url).toURL()
        var redirects = 0
        while (true) {
            val conn = (target.openConnection() as HttpURLConnection).apply {
                // Redirects are followed by hand, which also crosses protocol changes that
                // HttpURLConnection's own handling refuses.
                instanceFollowRedirects = false
                connectTimeout = 30_000
                readTimeout = 60_000
            }
            val code = conn.responseCode
            // redirects++ < 10 allows ten hops. An eleventh 3xx falls through to the non-200 check
            // and throws.
            if (code in 300..399 && redirects++ < 10) {
                // Location is resolved against the current URL, so relative redirects work.
                target = URI(target.toString()).resolve(conn.getHeaderField("Location")).toURL()
                conn.disconnect()
                continue
            }
            if (code != 200) {
                conn.disconnect()
                throw MediaDownloadException("could not download yt-dlp (HTTP $code)")
            }
            // The caller owns the open connection and must disconnect it.
            return conn
        }
    }

    private fun downloadTo(url: String, file: File) {
        val conn = openFollowingRedirects(url)
        try {
            // Streams straight to the file, so the asset is never held in memory whole.
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadText(url: String): String {
        val conn = openFollowingRedirects(url)
        return try {
            // Kotlin's bufferedReader defaults to UTF-8.
            conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun releaseAssetName(): String =
        when {
            isWindows -> "yt-dlp.exe"
            isMac -> "yt-dlp_macos"
            else -> "yt-dlp_linux"
        }

    /**
     * Download the latest standalone yt-dlp from GitHub into [binDir] as a single-file release asset.
     */
    private fun install(): File {
        // Downloads to a temp name, then renames, so an interrupted transfer never leaves a broken
        // file at ownYtDlp.
        binDir.mkdirs()
        val url = "$RELEASE_BASE/${releaseAssetName()}"
        val tmp = File(binDir, "yt-dlp.download")
        try {
            val conn = openFollowingRedirects(url)
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val dest = ownYtDlp
            // The old copy is deleted first because renameTo onto an existing file can fail on
            // some platforms.
            dest.delete()
            if (!tmp.renameTo(dest)) throw MediaDownloadException("could not install yt-dlp into $binDir")
            dest.setExecutable(true)
            // Resetting the stamp makes maybeSelfUpdate wait a full interval after a fresh
            // install.
            updateStampFile.writeText(System.currentTimeMillis().toString())
            return dest
        } catch (e: MediaDownloadException) {
            throw e
        } catch (e: Exception) {
            throw MediaDownloadException("could not download yt-dlp: ${e.message}")
        } finally {
            // A no-op after a successful rename; otherwise it removes the partial download.
            tmp.delete()
        }
    }

    /**
     * Periodically run `yt-dlp -U` so site extractors stay working as sites change. Only used for the
     * copy this app downloaded itself.
     */
    private fun maybeSelfUpdate(ytDlp: File) {
        // Same stamp rule as maybeUpdateMacBuild, but this update runs inline under installLock,
        // so the calling extraction can wait up to three minutes.
        val lastCheck = runCatching { updateStampFile.readText().trim().toLong() }.getOrDefault(0L)
        if (System.currentTimeMillis() - lastCheck < UPDATE_INTERVAL_MS) return
        updateStampFile.writeText(System.currentTimeMillis().toString())
        runCatching {
            // processBuilder gives the child the search-path PATH and UTF-8 settings. The exit
            // status and output are ignored.
            val proc = processBuilder(listOf(ytDlp.absolutePath, "-U")).start()
            proc.inputStream.bufferedReader().readText()
            if (!proc.waitFor(3, TimeUnit.MINUTES)) proc.destroyForcibly()
        }
    }

    /**
     * Base builder for launching a tool with the right env: sets PATH to [searchPath] so yt-dlp
     * finds ffmpeg and its companions, and forces UTF-8 so non-ASCII titles don't break it.
     */
    fun processBuilder(command: List<String>): ProcessBuilder =
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .also { pb ->
                val env = pb.environment()
                // PATH is replaced, not extended, so the child searches binDir and then the
                // parent's PATH and fixed dirs in the same order as findTool.
                env["PATH"] = searchPath().joinToString(File.pathSeparator)
                // Both variables make Python-based yt-dlp write UTF-8, so non-ASCII titles decode
                // correctly on the reading side.
                env["PYTHONIOENCODING"] = "utf-8"
                env["PYTHONUTF8"] = "1"
            }

    /**
     * Format args for [quality]. With ffmpeg: best video + best audio, sorted to prefer the height
     * cap and H.264/AAC, merged into mp4. Without ffmpeg: a single pre-merged file at or below the cap.
     */
    fun formatArgs(quality: MediaQuality, hasFfmpeg: Boolean): List<String> {
        if (quality == MediaQuality.AudioOnly) {
            // Best m4a audio, else any best audio, else the best single file.
            return listOf("-f", "ba[ext=m4a]/ba/b")
        }
        // A null height means no cap.
        val height = quality.height
        return if (hasFfmpeg) {
            // Example: height 720 gives "res:720,vcodec:h264,acodec:aac", while no cap gives
            // "res,vcodec:h264,acodec:aac".
            val sort =
                listOf(if (height != null) "res:$height" else "res", "vcodec:h264", "acodec:aac")
                    .joinToString(",")
            listOf("-f", "bv*+ba/b", "-S", sort, "--merge-output-format", "mp4")
        } else {
            // No ffmpeg → can't merge, so a single pre-merged file only.
            listOf("-f", if (height != null) "b[height<=$height]/b" else "b")
        }
    }

    /** Flags shared by both the -J extraction and the actual download. */
    fun commonArgs(): List<String> =
        listOf(
            "--no-playlist",
            "--no-warnings",
            "--no-mtime",
            // Retry throttled/dropped connections instead of failing the whole download.
            "--retries",
            "10",
            "--fragment-retries",
            "10",
            "--extractor-retries",
            "3",
            "--socket-timeout",
            "30",
        )

    /** Whether [link] previously looked login/age/region-protected. */
    fun needsLogin(link: String): Boolean = link in loginLinks

    /**
     * Write the captured browser [headers]' Cookie as a Netscape cookie file (one entry per cookie,
     * scoped to [link]'s site) so yt-dlp can reach login/age/region-protected media it can't see
     * anonymously. Null when there's no usable Cookie or link.
     */
    fun cookieFileFor(link: String, headers: Map<String, String>?): File? {
        // The header name is matched case-insensitively; a missing or blank Cookie yields null.
        val cookie = headers?.entries?.firstOrNull { it.key.equals("Cookie", ignoreCase = true) }?.value
            ?.takeIf { it.isNotBlank() } ?: return null
        // An unparsable link or one without a host yields null, so no cookie file is written.
        val uri = runCatching { URI(link) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val labels = host.split('.')
        // www.youtube.com → .youtube.com, so it also covers the site's other subdomains. Only strip
        // when more than two labels exist, so a two-label host keeps its full name.
        val domain =
            if (labels.size > 2 && labels[0] in setOf("www", "m", "music", "mobile")) {
                labels.drop(1).joinToString(".")
            } else {
                host
            }
        // Netscape format's secure column: cookies are flagged secure only for https links.
        val secure = if (uri.scheme.equals("https", ignoreCase = true)) "TRUE" else "FALSE"
        // Expire in a day.
        val expiry = System.currentTimeMillis() / 1000 + 24 * 3600
        // Fields are tab-separated: domain, include-subdomains, path, secure, expiry in epoch
        // seconds, name, value.
        val lines =
            cookie.split(";").mapNotNull { pair ->
                val name = pair.substringBefore("=", "").trim()
                // Only the first '=' splits. "a=1; b=x=y; c" gives a=1 and b=x=y, while "c" has no
                // '=' and is dropped.
                val value = pair.substringAfter("=", "").trim()
                if (name.isEmpty()) {
                    null
                } else {
                    ".$domain\tTRUE\t/\t$secure\t$expiry\t$name\t$value"
                }
            }
        // Returns null when every pair lacked a name.
        if (lines.isEmpty()) return null
        val tmpDir = File(binDir.parentFile ?: binDir, "tmp").apply { mkdirs() }
        // createTempFile gives a unique name per call. Readability is cleared for everyone, then
        // restored for the owner only, before the cookies are written. readInfo deletes the file
        // after the run.
        return File.createTempFile("cookies", ".txt", tmpDir).apply {
            setReadable(false, false)
            setReadable(true, true)
            writeText("# Netscape HTTP Cookie File\n" + lines.joinToString("\n") + "\n")
        }
    }

    /**
     * Resolve [link] to metadata (title/size/duration/extractor) by fetching yt-dlp info JSON.
     * When the link is remembered as needing a login, fetch *with* [headers] up front. Otherwise try
     * without them; on a login-style failure retry *with* the headers (if a Cookie exists) and
     * remember the link so later fetches send them straight away.
     */
    suspend fun fetchMetadata(
        link: String,
        quality: MediaQuality,
        headers: Map<String, String>? = null,
        downloadPage: String? = null,
    ): MediaMetadata = withContext(Dispatchers.IO) {
        // When the link is known to need a login, headers go on the first attempt and no retry
        // follows.
        val known = needsLogin(link)
        val referer = refererArgs(link, downloadPage)
        try {
            readInfo(link, quality, headers.takeIf { known }, referer)
        } catch (e: MediaDownloadException) {
            // The retry happens only when the link was not already known, a Cookie header exists,
            // and the message matches LOGIN_HINTS.
            if (known || headers?.keys?.any { it.equals("Cookie", ignoreCase = true) } != true ||
                !looksLikeLoginNeeded(e)
            ) {
                throw e
            }
            // Only a login-style error earns the cookied retry — other failures are rethrown as before.
            readInfo(link, quality, headers, referer).also { loginLinks += link }
        }
    }

    private fun looksLikeLoginNeeded(e: MediaDownloadException): Boolean {
        // A null message counts as not a login failure.
        val message = e.message ?: return false
        return LOGIN_HINTS.containsMatchIn(message)
    }

    /**
     * `--referer` for fetches: the page [downloadPage] the link came from, when it's an http(s) page
     * on a different host than the media itself (neither host a subdomain of the other).
     */
    fun refererArgs(link: String, downloadPage: String?): List<String> {
        // Only http and https pages qualify as referers.
        if (downloadPage == null ||
            !(downloadPage.startsWith("http://") || downloadPage.startsWith("https://"))
        ) return emptyList()
        val linkHost = refererHost(link) ?: return emptyList()
        val pageHost = refererHost(downloadPage) ?: return emptyList()
        if (linkHost == pageHost ||
            linkHost.endsWith(".$pageHost") ||
            pageHost.endsWith(".$linkHost")
        ) {
            return emptyList()
        }
        return listOf("--referer", downloadPage)
    }

    private fun refererHost(url: String): String? =
        runCatching { java.net.URI(url).host?.lowercase()?.removePrefix("www.") }.getOrNull()

    private suspend fun readInfo(
        link: String,
        quality: MediaQuality,
        headers: Map<String, String>?,
        referer: List<String> = emptyList(),
    ): MediaMetadata {
        // Called on every extraction, so this may install or self-update before the run.
        val ytDlp = ensureYtDlp()
        val ffmpeg = findFfmpeg()
        val cookieFile = cookieFileFor(link, headers)
        val cmd =
            buildList {
                add(ytDlp.absolutePath)
                add("-J")
                addAll(commonArgs())
                addAll(formatArgs(quality, ffmpeg != null))
                if (ffmpeg != null) {
                    add("--ffmpeg-location")
                    add(ffmpeg.absolutePath)
                }
                cookieFile?.let {
                    add("--cookies")
                    add(it.absolutePath)
                }
                // The referer comes after the cookies, and the link stays last on the command
                // line.
                addAll(referer)
                add(link)
            }
        return try {
            runInfoCommand(cmd, link, quality, ffmpeg != null)
        } finally {
            // The cookie file is removed whether the run succeeds or throws.
            cookieFile?.delete()
        }
    }

    /** Run one `-J` extraction attempt, parse + cache the info JSON on success. */
    private fun runInfoCommand(
        cmd: List<String>,
        link: String,
        quality: MediaQuality,
        hasFfmpeg: Boolean,
    ): MediaMetadata {
        // Overrides processBuilder's merged streams, so stdout carries only the JSON.
        val pb = processBuilder(cmd).redirectErrorStream(false)
        // Going through start() counts this run, which blocks a macOS build swap while it runs.
        val process = start(pb)
        val errBuffer = StringBuilder()
        // Drain stderr concurrently so yt-dlp never blocks on a full pipe while we read its stdout JSON.
        val errThread =
            Thread {
                // errBuffer is filled on the other thread and read only after the join below.
                runCatching { errBuffer.append(process.errorStream.bufferedReader().readText()) }
            }
        errThread.start()
        val out =
            try {
                process.inputStream.bufferedReader().readText()
            } finally {
                // Reached even when reading stdout throws; a process still alive after two minutes
                // is killed.
                if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly()
                errThread.join(5_000)
            }
        if (process.exitValue() != 0 || out.isBlank()) {
            // The last ERROR line becomes the message; without one, a generic message is used.
            val reason = errorMessageFrom(errBuffer.toString())
            throw MediaDownloadException(reason ?: "yt-dlp could not read this page")
        }
        // Caching happens only after parsing succeeds, so malformed JSON is never stored.
        return parseMetadata(out, quality).also {
            // Best-effort: cache the info JSON for reuse. Guarded so a cache I/O error can never fail
            // the extraction itself.
            runCatching { saveInfoJson(link, quality, hasFfmpeg, out) }
        }
    }

    /**
     * The info JSON for this capture from a fresh extraction, read back from the on-disk cache that
     * the extraction writes.
     */
    suspend fun freshInfoJson(
        link: String,
        quality: MediaQuality,
        headers: Map<String, String>? = null,
        downloadPage: String? = null,
    ): File =
        withContext(Dispatchers.IO) {
            // Populates the cache as a side effect (also covers the login-retry path).
            fetchMetadata(link, quality, headers, downloadPage)
            // The cache was just written, so its age isn't checked here.
            return@withContext cachedInfoJson(link, quality, maxAgeMs = Long.MAX_VALUE)
                ?: throw MediaDownloadException("yt-dlp could not read this page")
        }

    /**
     * A cached info JSON for this capture if one was extracted within [maxAgeMs] with the current
     * ffmpeg availability. Null → expired or never cached → re-extract.
     */
    fun cachedInfoJson(
        link: String,
        quality: MediaQuality,
        maxAgeMs: Long = INFO_MAX_AGE_MS,
    ): File? {
        // ffmpeg is looked up at call time, so installing or removing it changes the key and
        // misses the cache.
        val file = infoFile(link, quality, findFfmpeg() != null)
        if (!file.isFile) return null
        // Age comes from the file's modification time. An age equal to maxAgeMs still counts as
        // fresh.
        return file.takeIf { System.currentTimeMillis() - it.lastModified() <= maxAgeMs }
    }

    /** Cache-keyed by link + quality + ffmpeg-availability so a ffmpeg change re-extracts. */
    private fun infoFile(
        link: String,
        quality: MediaQuality,
        hasFfmpeg: Boolean,
    ): File {
        // Example key input: "<link>|<quality id>|true". SHA-1 gives 40 hex chars, so any link
        // maps to a safe file name.
        val key =
            MessageDigest.getInstance("SHA-1")
                .digest("$link|${quality.id}|$hasFfmpeg".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        return File(infoCacheDir, "$key.info.json")
    }

    private fun saveInfoJson(
        link: String,
        quality: MediaQuality,
        hasFfmpeg: Boolean,
        json: String,
    ) {
        infoCacheDir.mkdirs()
        // Every save prunes all files older than 24 h, including leftover .tmp files.
        infoCacheDir.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000L }
            ?.forEach { it.delete() }
        // Write to a sibling temp file and then move it over the target, so a kill mid-write can't
        // leave a truncated JSON under the cache name.
        val file = infoFile(link, quality, hasFfmpeg)
        val tmp = File(infoCacheDir, "${file.name}.tmp")
        tmp.writeText(json)
        // The old entry is deleted first because renameTo may not replace an existing file.
        file.delete()
        tmp.renameTo(file)
    }

    /** Extract a [MediaMetadata] from a yt-dlp info JSON blob. */
    private fun parseMetadata(
        json: String,
        quality: MediaQuality,
    ): MediaMetadata {
        val root = Json.parseToJsonElement(json).jsonObject
        // requested_formats lists the separate streams of a merged download, such as video plus
        // audio.
        val parts = (root["requested_formats"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val singleSize = root.parseMetadataSize()
        val groupedSize =
            parts.mapNotNull { it.parseMetadataSize() }
                .takeIf { it.isNotEmpty() && it.size == parts.size }
                ?.sum()
        // Default extension: m4a for audio-only, mp4 otherwise.
        val ext =
            if (quality == MediaQuality.AudioOnly) {
                // Without an ext field the fallback depends on quality: m4a for audio only,
                // otherwise mp4.
                root.parseMetadataString("ext") ?: "m4a"
            } else {
                root.parseMetadataString("ext") ?: "mp4"
            }
        // A top-level size wins over the summed parts, and -1 means the size is unknown. The title
        // falls back to "video", and extractor_key is preferred over extractor.
        return MediaMetadata(
            title = root.parseMetadataString("title")?.takeIf { it.isNotBlank() } ?: "video",
            ext = ext,
            sizeEstimate = singleSize ?: groupedSize ?: -1L,
            durationSeconds = root.parseMetadataLong("duration"),
            extractor = root.parseMetadataString("extractor_key") ?: root.parseMetadataString("extractor"),
        )
    }

    // Numeric fields may come as doubles; read defensively so a weird value never breaks the metadata.
    private fun JsonObject.parseMetadataLong(key: String): Long? {
        val p = this[key] as? JsonPrimitive ?: return null
        // Example: "12.7" fails longOrNull, so doubleOrNull gives 12.7, which truncates to 12.
        // Non-numeric text yields null.
        return p.longOrNull ?: p.doubleOrNull?.toLong()
    }

    private fun JsonObject.parseMetadataString(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * An exact filesize is preferred over filesize_approx.
     */
    private fun JsonObject.parseMetadataSize(): Long? = parseMetadataLong("filesize") ?: parseMetadataLong("filesize_approx")
}
