/*
 * Unit tests for the media download internals. FastPlan.fromInfoJson turns an info JSON into one
 * or two direct streams with exact sizes, or null. ParallelStreamDownloader downloads a stream in
 * fixed pieces, records finished pieces in a state file, and resumes only when the saved piece
 * size matches. A last test checks that cancelling a run is not held up by a server that never
 * answers.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.TestServer
import ir.dalrelio.downloader.waitFor
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.system.measureTimeMillis
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class MediaRulesTest {
    /**
     * Builds one https format with an exact filesize of 100 bytes. extra is spliced in before the
     * closing brace.
     */
    private fun format(id: String, extra: String = "") =
        """{"format_id":"$id","protocol":"https","url":"https://cdn/$id","filesize":100,"ext":"mp4"$extra}"""

    @Test
    fun `fast plan takes one or two direct streams with exact sizes`() {
        // Two requested formats plus the string "junk", which the plan skips.
        val plan = FastPlan.fromInfoJson(
            """{"title":"T","ext":"mkv","requested_formats":[${format("v")},
            ${format("a", ""","http_headers":{"Cookie":"old","X":"1"},"cookies":"a=1; Path=/; b=2; flag"""")}, "junk"]}"""
        )!!
        assertEquals(listOf("v", "a"), plan.streams.map { it.formatId })
        // From the cookies string, the Path attribute and the bare "flag" are dropped, and the
        // result replaces the old Cookie header: "a=1; b=2".
        assertEquals(mapOf("Cookie" to "a=1; b=2", "X" to "1"), plan.streams[1].headers)
        // The top-level ext "mkv" is used rather than the streams' "mp4".
        assertEquals("mkv", plan.ext)
        // totalSize is the sum of the exact sizes, 100 + 100.
        assertEquals(200, plan.totalSize)

        // With an empty requested_formats, the top-level format becomes the single stream. A blank
        // title falls back to "video".
        val single = FastPlan.fromInfoJson(format("s", ""","title":" ","requested_formats":[]""").replace("\"ext\":\"mp4\"", "\"ext\":\"webm\""))!!
        assertEquals(listOf("s"), single.streams.map { it.formatId })
        assertEquals("video", single.title)
        assertEquals("webm", single.ext)

        // Three requested formats give null, as do a manifest protocol, a size that is only
        // approximate, and text that isn't JSON.
        assertNull(FastPlan.fromInfoJson("""{"requested_formats":[${format("1")},${format("2")},${format("3")}]}"""))
        assertNull(FastPlan.fromInfoJson(format("h").replace("https", "m3u8_native")))
        assertNull(FastPlan.fromInfoJson(format("n").replace("\"filesize\":100", "\"filesize_approx\":100")))
        assertNull(FastPlan.fromInfoJson("not json"))
    }

    @Test
    fun `parallel download resumes from its saved pieces`() = runBlocking {
        val root = Files.createTempDirectory("pieces").toFile()
        // Random(2) always yields the same 1 MiB content, which is 16 pieces of 64 KiB.
        val source = File(root, "s.bin").apply { writeBytes(Random(2).nextBytes(1 shl 20)) }
        TestServer(root).use { server ->
            val plan = FastPlan("s", "bin", listOf(StreamSpec("f", server.url("s.bin"), emptyMap(), source.length(), "bin", null)))
            val part = File(root, "s.part")
            val state = File(root, "s.state")
            // The default piece size is 64 KiB, and a speedLimit of 0 means unlimited.
            fun downloader(pieceSize: Long = 64L shl 10, speedLimit: Long = 0) =
                ParallelStreamDownloader(plan, listOf(part), state, connections = 1, pieceSize = pieceSize, speedLimit = speedLimit)

            // The first run is capped at 256 KiB/s and cancelled after at least 200 KiB have
            // arrived.
            val first = downloader(speedLimit = 256L shl 10)
            val running = launch(Dispatchers.IO) { first.run() }
            waitFor(30) { first.downloaded.get() >= 200L shl 10 }
            running.cancelAndJoin()
            // The state reads "formatId size pieceSize bitmap", e.g. "f 1048576 65536" followed by
            // one digit per piece. A '1' marks a finished piece, and 3 to 15 of the 16 should be
            // done.
            val bits = state.readText().split(" ")
            assertEquals(listOf("f", "${source.length()}", "65536"), bits.take(3))
            val done = bits[3].count { it == '1' }
            assertTrue(done in 3 until 16, bits[3])

            // A downloader with 32 KiB pieces doesn't take the 64 KiB state, so it starts from 0.
            assertEquals(0, downloader(pieceSize = 32L shl 10).downloaded.get()) // another piece size starts clean
            val second = downloader()
            // With matching pieces, the finished count times 65536 is counted as already
            // downloaded.
            assertEquals(done * 65536L, second.downloaded.get())
            second.run()
            assertTrue(second.isComplete)
            assertContentEquals(source.readBytes(), part.readBytes())
            // At most 17 requests across both runs means no more than one piece, the one cut off
            // by the cancel, was fetched twice.
            assertTrue(server.requests.getValue("/s.bin").get() <= 17, "pieces fetched again")
        }
    }

    @Test
    fun `cancelling a run closes a range request that gets no answer`() = runBlocking {
        val root = Files.createTempDirectory("stall").toFile()
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler blocks until released, so the range request gets no answer while the test
        // runs.
        server.createContext("/") { ex ->
            asked.countDown()
            release.await(60, TimeUnit.SECONDS)
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/s.bin"
            val plan = FastPlan("s", "bin", listOf(StreamSpec("f", url, emptyMap(), 1000, "bin", null)))
            val downloader = ParallelStreamDownloader(plan, listOf(File(root, "s.part")), File(root, "s.state"), connections = 1)
            val running = launch(Dispatchers.IO) { downloader.run() }
            // Waits until the downloader's request has reached the server before cancelling.
            assertTrue(asked.await(30, TimeUnit.SECONDS))
            // Cancelling must finish within 10 seconds even though the request is still open.
            val took = measureTimeMillis { running.cancelAndJoin() }
            assertTrue(took < 10_000, "cancel took $took ms")
        } finally {
            // Releasing the handler lets the stalled exchange finish before the server stops.
            release.countDown()
            server.stop(0)
        }
    }
}
