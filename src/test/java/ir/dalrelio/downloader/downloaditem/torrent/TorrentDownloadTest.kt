package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.torrentEngineOrNull
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.libtorrent4j.TorrentBuilder

class TorrentDownloadTest {
    private val tmp = Files.createTempDirectory("torrent").toFile()
    private val seedDir = File(tmp, "seed").apply { mkdirs() }
    private val payload = File(seedDir, "payload.bin").apply { writeBytes(Random(1).nextBytes(3 shl 20)) }

    private fun engineOrSkip(): LibTorrentEngine {
        val nativeDir = File(tmp, "native")
        val engine = LibTorrentEngine(nativeDir, File(tmp, "magnets"))
        assumeTrue(torrentEngineOrNull(engine, nativeDir) != null, "no libtorrent native library for this machine")
        return engine
    }

    /** A private torrent of [payload] whose only tracker is [announce]. */
    private fun makeTorrent(announce: String): File {
        val bytes = TorrentBuilder().path(payload).flags(TorrentBuilder.V1_ONLY).pieceSize(64 shl 10).setPrivate(true)
            .addTracker(announce).generate().entry().bencode()
        return File(tmp, "payload.torrent").apply { writeBytes(bytes) }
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
}
