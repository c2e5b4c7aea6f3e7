/*
 * Test helpers. TestServer serves the files under root over HTTP on a free loopback port and
 * honours single Range requests. It records a count per path and every Range header, and can
 * answer a chosen path with 403 exactly once. ffmpeg runs ffmpeg or ffprobe and fails on a
 * non-zero exit. waitFor polls a condition against a deadline.
 */
package ir.dalrelio.downloader

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Serves the files of [root] on 127.0.0.1 with Range support, counting requests per path. */
class TestServer(private val root: File) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url() reads back from the server's address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = ConcurrentHashMap<String, AtomicInteger>()

    /** The Range header of every request, as "path range". */
    val ranges = java.util.concurrent.ConcurrentLinkedQueue<String>()

    /** Paths answered once with 403, as an expired stream URL is. */
    val refuseOnce: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            // Every request is counted, including HEAD requests, refused ones and missing files.
            requests.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val file = File(root, path.trimStart('/'))
            val types = mapOf("mp4" to "video/mp4", "m4a" to "audio/mp4", "mpd" to "application/dash+xml")
            ex.responseHeaders.add("Content-Type", types[file.extension] ?: "application/octet-stream")
            ex.responseHeaders.add("Accept-Ranges", "bytes")
            // A request without Range is recorded as "path null". Tests match entries such as
            // "/v.mp4 bytes=0-N".
            ranges += "$path ${ex.requestHeaders.getFirst("Range")}"
            // For example, "bytes=100-" gives ["100", ""], and "bytes=0-499" gives ["0", "499"].
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
            when {
                // remove is evaluated first and returns true only while the path is still in the
                // set, so a listed file gets one 403 and then normal answers. A missing file
                // always gets 404. A length of -1 sends no body.
                refuseOnce.remove(path) || !file.isFile -> ex.sendResponseHeaders(if (file.isFile) 403 else 404, -1)
                range == null -> {
                    // A HEAD request gets the full length's 200 with no body; a GET streams the
                    // whole file.
                    ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else file.length())
                    if (ex.requestMethod != "HEAD") ex.responseBody.use { file.inputStream().use { i -> i.copyTo(it) } }
                }
                else -> {
                    val start = range[0].toLong()
                    // An open or too-large end is clamped to the last byte. For a 1000-byte file,
                    // "bytes=900-" gives 900-999 and a 206 with 100 bytes.
                    val end = range[1].toLongOrNull()?.coerceAtMost(file.length() - 1) ?: (file.length() - 1)
                    ex.responseHeaders.add("Content-Range", "bytes $start-$end/${file.length()}")
                    ex.sendResponseHeaders(206, end - start + 1)
                    ex.responseBody.use { out ->
                        file.inputStream().use { it.skip(start); out.write(it.readNBytes((end - start + 1).toInt())) }
                    }
                }
            }
            ex.close()
        }
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    override fun close() = server.stop(0)
}

/** Runs ffmpeg, or ffprobe when [tool] says so, and gives its output. */
fun ffmpeg(vararg args: String, tool: String = "ffmpeg"): String {
    // "-v error" limits the tool's log to errors, and stderr is merged so the failure message
    // carries it.
    val p = ProcessBuilder(listOf(tool, "-v", "error") + args).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    // The output is read to its end before waiting. The process must then exit within 60 seconds
    // with code 0, or check throws with the output.
    check(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0) { "$tool failed: $out" }
    return out
}

/** Waits until [condition] holds, failing after [seconds]. */
fun waitFor(seconds: Int, condition: () -> Boolean) {
    // Polls every 100 ms. The condition is checked before the deadline, so one already true
    // returns at once.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(100)
    }
}
