/*
 * Runs the libtorrent-backed download job end to end on loopback. Each test builds a private
 * torrent of random data and serves a minimal HTTP tracker. It seeds the torrent from a second
 * libtorrent session, then drives a job created from the .torrent path. The tracker must exist
 * before seed(), because seed() blocks until a seeder has announced. Cleanup lambdas pile up in
 * closers and run in reverse after each test, so the seeder stops before the tracker.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import com.sun.net.httpserver.HttpServer
import ir.dalrelio.downloader.createJob
import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.torrentEngineOrNull
import ir.dalrelio.downloader.waitFor
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack

class TorrentDownloadTest {
    private val tmp = Files.createTempDirectory("torrent").toFile()
    private val seedDir = File(tmp, "seed").apply { mkdirs() }
    /**
     * 3 shl 20 gives 3 MiB, from a fixed seed, so every run seeds identical bytes.
     */
    private val payload = File(seedDir, "payload.bin").apply { writeBytes(Random(1).nextBytes(3 shl 20)) }
    private val closers = mutableListOf<() -> Unit>()

    @AfterTest
    fun cleanUp() = closers.reversed().forEach { it() }

    private fun engineOrSkip(): LibTorrentEngine {
        val nativeDir = File(tmp, "native")
        val engine = LibTorrentEngine(nativeDir, File(tmp, "magnets"))
        // assumeTrue makes the test count as skipped, not failed, when the native library cannot
        // be loaded.
        assumeTrue(torrentEngineOrNull(engine, nativeDir) != null, "no libtorrent native library for this machine")
        return engine
    }

    /** A private torrent of [file] whose only tracker is [announce]. */
    private fun makeTorrent(announce: String, file: File = payload): File {
        // 64 KiB pieces split the 3 MiB payload into 48 pieces. The private flag restricts peers
        // to the announced tracker.
        val bytes = TorrentBuilder().path(file).pieceSize(64 shl 10).setPrivate(true)
            .addTracker(announce).generate().entry().bencode()
        return File(tmp, "${file.name}.torrent").apply { writeBytes(bytes) }
    }

    /**
     * Listen ports of peers that announced left=0. The set is concurrent because the server's
     * threads add to it while the test thread polls it in waitFor.
     */
    private val seeders = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

    /** A tracker on 127.0.0.1 that hands every downloader the peers that announced themselves complete. */
    private fun tracker(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/announce") { ex ->
            val query = ex.requestURI.rawQuery.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            if (query["left"] == "0") seeders += query.getValue("port").toInt()
            val peers = seeders.filter { query["left"] != "0" }.joinToString("") { "d2:ip9:127.0.0.14:porti${it}ee" }
            // An interval of 1 makes clients re-announce quickly, so a resumed download finds the
            // seeder again soon.
            val body = "d8:intervali1e5:peersl${peers}ee".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        closers += { server.stop(0) }
        return "http://127.0.0.1:${server.address.port}/announce"
    }

    /** A second libtorrent session on 127.0.0.1 seeding [payload]. */
    private fun seed(vararg torrents: File) {
        // Port 0 lets the OS choose a free port. With DHT and LSD off, the seeder is reachable
        // only through the tracker.
        val pack = SettingsPack().listenInterfaces("127.0.0.1:0").apply { isEnableDht = false; isEnableLsd = false }
            // TCP only: a uTP link from the paused download would keep its reconnect from attaching
            .setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), false)
        val seeder = SessionManager(false)
        seeder.start(SessionParams(pack))
        // seedDir already holds the payload files, so the seeder finds each torrent complete and
        // announces left=0.
        torrents.forEach { seeder.download(TorrentInfo(it), seedDir) }
        closers += { seeder.stop() }
        // This returns once any seeder is known, even if more than one torrent was passed.
        waitFor(30) { seeders.isNotEmpty() }
    }

    @Test
    fun `parses a torrent file`() {
        val engine = engineOrSkip()
        val torrent = makeTorrent("http://127.0.0.1:1/announce").readBytes()
        val metadata = engine.parseTorrent(torrent)
        assertEquals("payload.bin", metadata.name)
        assertEquals(payload.length(), metadata.totalSize)
        assertEquals(listOf(TorrentFileEntry("payload.bin", payload.length())), metadata.files)
        assertEquals(40, metadata.infoHash.length)
        assertTrue(TorrentFileLinks.read(torrent).isPrivate)
    }

    @Test
    fun `downloads from a local seeder with speed limit, pause, resume, move and reset`() = runBlocking {
        engineOrSkip()
        val torrent = makeTorrent(tracker())
        seed(torrent)
        val out = File(tmp, "out")
        val job = createJob(torrent.path, out) as TorrentDownloadJob
        // 256 KiB per second keeps the download slow enough to pause it well before half of the 3
        // MiB payload.
        job.changeConfig({ it.speedLimit = 256L shl 10 }, null)
        job.resume()
        waitFor(60) { job.getDownloadedSize() > 0 }
        job.pause()
        assertEquals(DownloadStatus.Paused, job.downloadItem.status)
        // Pausing must have written resume data for the job into the output directory.
        assertTrue(File(out, ".downloader/torrents/1.resume").length() > 0)
        val paused = job.downloadItem.downloadedBytes
        assertTrue(paused in 1 until payload.length() / 2, "paused at $paused, over the speed limit")

        job.changeConfig({ it.speedLimit = 0 }, null)
        job.resume()
        waitFor(60) { job.downloadItem.status == DownloadStatus.Completed }
        assertContentEquals(payload.readBytes(), File(out, "payload.bin").readBytes())

        // Renaming a completed item moves the file on disk.
        job.changeConfig({ it.name = "moved.bin" }, null)
        assertTrue(File(out, "moved.bin").isFile)
        // reset must delete the downloaded file and return the item to Added.
        job.reset()
        assertEquals(DownloadStatus.Added, job.downloadItem.status)
        assertFalse(File(out, "moved.bin").exists())
    }

    @Test
    fun `a link changed during a download restarts on the new torrent`() = runBlocking {
        engineOrSkip()
        val announce = tracker()
        // A different seed and size make this content distinct from payload.
        val other = File(seedDir, "other.bin").apply { writeBytes(Random(3).nextBytes(1 shl 20)) }
        val first = makeTorrent(announce)
        val second = makeTorrent(announce, other)
        seed(first, second)
        val out = File(tmp, "out")
        val job = createJob(first.path, out) as TorrentDownloadJob
        // 128 KiB per second keeps the first torrent unfinished when the link is switched.
        job.changeConfig({ it.speedLimit = 128L shl 10 }, null)
        job.resume()
        waitFor(60) { job.getDownloadedSize() > 0 }
        job.changeConfig({ it.link = second.path; it.speedLimit = 0 }, null)
        // The wait also ends on Error, so a failed restart shows up as a failed assertion rather
        // than a timeout.
        waitFor(60) { job.downloadItem.status == DownloadStatus.Completed || job.downloadItem.status == DownloadStatus.Error }
        assertEquals(DownloadStatus.Completed, job.downloadItem.status)
        assertContentEquals(other.readBytes(), File(out, "other.bin").readBytes())
    }
}
