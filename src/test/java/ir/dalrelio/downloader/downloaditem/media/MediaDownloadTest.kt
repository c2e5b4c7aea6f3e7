/*
 * End-to-end media download tests against a local TestServer. Setup builds a 10-second clip with
 * ffmpeg, splits it into video-only and audio-only streams, and writes a DASH manifest naming both
 * with their exact sizes. The tests cover the manifest path (ranged fetches joined into one file),
 * the yt-dlp fallback for a plain file, pausing and resuming at a speed limit, renaming, reset,
 * one refused stream, and a missing page.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.TestServer
import ir.dalrelio.downloader.createJob
import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.ffmpeg
import ir.dalrelio.downloader.waitFor
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MediaDownloadTest {
    /**
     * Fixtures and the server share this temporary root. Downloads go into "out" inside it, and
     * the server serves the fixtures from the root by name.
     */
    private val root = Files.createTempDirectory("media").toFile()
    private val out = File(root, "out")
    private val server = TestServer(root)
    private val clip = File(root, "clip.mp4")

    /**
     * Setup needs ffmpeg with libx264 and aac on the PATH; ffmpeg fails the setup otherwise.
     */
    init {
        // 10 s of generated video and sound plus its video-only and audio-only streams
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
            "-t", "10", "-c:v", "libx264", "-b:v", "1200k", "-c:a", "aac", clip.path)
        // "-an" drops the audio and "-c copy" copies the video without re-encoding; the next line
        // does the reverse with "-vn".
        ffmpeg("-i", clip.path, "-an", "-c", "copy", File(root, "v.mp4").path)
        ffmpeg("-i", clip.path, "-vn", "-c", "copy", File(root, "a.m4a").path)
        // A DASH manifest naming both streams with their exact sizes, as a site's page resolves to
        File(root, "m.mpd").writeText("""<?xml version="1.0"?>
<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" xmlns:yt="http://youtube.com/yt/2012/10/10" type="static"
 mediaPresentationDuration="PT10S" minBufferTime="PT1S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011"><Period>
<AdaptationSet mimeType="video/mp4"><Representation id="v" bandwidth="1200000" codecs="avc1.4d400c" width="160" height="120">
<BaseURL yt:contentLength="${File(root, "v.mp4").length()}">v.mp4</BaseURL></Representation></AdaptationSet>
<AdaptationSet mimeType="audio/mp4"><Representation id="a" bandwidth="128000" codecs="mp4a.40.2">
<BaseURL yt:contentLength="${File(root, "a.m4a").length()}">a.m4a</BaseURL></Representation></AdaptationSet>
</Period></MPD>""")
    }

    /**
     * Stops the server after each test.
     */
    @AfterTest
    fun stop() = server.close()

    /**
     * The cast fails the test if the link was routed to a torrent job.
     */
    private fun job(link: String) = createJob(link, out) as MediaDownloadJob

    /**
     * ffprobe prints one codec type per stream, so a joined file gives ["video", "audio"] in
     * stream order.
     */
    private fun streams(file: File) =
        ffmpeg("-show_entries", "stream=codec_type", "-of", "csv=p=0", file.path, tool = "ffprobe").lines().filter { it.isNotBlank() }

    @Test
    fun `fetches metadata`() = runBlocking {
        // A plain file URL gives the title "clip" from the file name and the extractor "Generic".
        val metadata = YtDlpTools(File(root, "bin")).fetchMetadata(server.url("clip.mp4"), MediaQuality.default)
        assertEquals("clip", metadata.title)
        assertEquals("mp4", metadata.ext)
        assertEquals("Generic", metadata.extractor)
    }

    @Test
    fun `fast path fetches video and audio in ranges and joins them, pausing and resuming`() = runBlocking {
        val job = job(server.url("m.mpd"))
        // 200 shl 10 is 204800 bytes per second. That keeps the download running long enough for
        // the pause below to catch it part way.
        job.changeConfig({ it.speedLimit = 200L shl 10 }, null)
        job.resume()
        waitFor(60) { job.getDownloadedSize() > 0 }
        job.pause()
        assertEquals(DownloadStatus.Paused, job.downloadItem.status)
        // A paused manifest download leaves its state file beside the output, named after the
        // manifest with ".hdmstate".
        assertTrue(File(out, "m.hdmstate").isFile)
        job.changeConfig({ it.speedLimit = 0 }, null)
        job.resume()
        waitFor(60) { job.downloadItem.status == DownloadStatus.Completed }
        val file = File(out, "m.mp4")
        assertEquals(listOf("video", "audio"), streams(file))
        // At least one request asked for the whole video stream, from 0 to its last byte, in a
        // single range.
        assertTrue("/v.mp4 bytes=0-${File(root, "v.mp4").length() - 1}" in server.ranges, "${server.ranges}")
        // The state file is gone once the download has completed.
        assertFalse(File(out, "m.hdmstate").exists())

        // Changing the name moves the finished file to the new name in the same folder.
        job.changeConfig({ it.name = "moved.mp4" }, null)
        assertTrue(File(out, "moved.mp4").isFile)
        // reset sets the status back to Added and deletes the output file.
        job.reset()
        assertEquals(DownloadStatus.Added, job.downloadItem.status)
        assertFalse(File(out, "moved.mp4").exists())
    }

    @Test
    fun `yt-dlp fallback downloads with its progress parsed, pausing and resuming`() = runBlocking {
        // clip.mp4 is a plain file with no manifest, so this test expects the yt-dlp path rather
        // than the ranged one.
        val job = job(server.url("clip.mp4"))
        job.changeConfig({ it.speedLimit = 200L shl 10 }, null)
        job.resume()
        waitFor(60) { job.getDownloadedSize() > 0 }
        // Still below the clip's size, so the pause below lands mid-download.
        assertTrue(job.getDownloadedSize() < clip.length())
        // The total size is known while downloading and equals the file's length.
        assertEquals(clip.length(), job.downloadItem.contentLength)
        assertTrue(job.getLiveSpeed()!! > 0)
        job.pause()
        assertEquals(DownloadStatus.Paused, job.downloadItem.status)
        job.changeConfig({ it.speedLimit = 0 }, null)
        job.resume()
        waitFor(60) { job.downloadItem.status == DownloadStatus.Completed }
        // The item takes the file's name and extension once it completes.
        assertEquals("clip.mp4", job.downloadItem.name)
        assertEquals(listOf("video", "audio"), streams(File(out, "clip.mp4")))
    }

    @Test
    fun `an expired stream url refreshes the plan once and a missing page fails the job`() = runBlocking {
        // The first request for the video stream gets 403, like an expired stream URL.
        server.refuseOnce += "/v.mp4"
        val job = job(server.url("m.mpd"))
        job.resume()
        waitFor(60) { job.downloadItem.status == DownloadStatus.Completed }
        // the page was read again, and the streams were fetched by the fast path both times, not by yt-dlp
        assertEquals(2, server.requests.getValue("/m.mpd").get())
        val videoRanges = server.ranges.filter { it.startsWith("/v.mp4") }.toSet()
        // Every request for the video, the refused one and the retried one, asked for the same
        // full range, so no other downloader fetched it.
        assertEquals(setOf("/v.mp4 bytes=0-${File(root, "v.mp4").length() - 1}"), videoRanges)
        assertEquals(listOf("video", "audio"), streams(File(out, "m.mp4")))

        // The server answers 404 for this path, and the job must end in Error rather than
        // Completed.
        val missing = job(server.url("missing.mp4"))
        missing.resume()
        waitFor(60) { missing.downloadItem.status == DownloadStatus.Error }
    }
}
