/*
 * Checks link routing and parsing rules. It tests which job createJob builds for each kind of link
 * and which links it refuses. It also covers magnet names and local file URLs in TorrentLinks, the
 * media page patterns in MediaLinks, and the trackers, web seeds and private flag that
 * TorrentFileLinks reads from bencoded torrents.
 */
package ir.dalrelio.downloader.downloaditem

import ir.dalrelio.downloader.createJob
import ir.dalrelio.downloader.downloaditem.media.MediaDownloadJob
import ir.dalrelio.downloader.downloaditem.media.MediaLinks
import ir.dalrelio.downloader.downloaditem.torrent.TorrentDownloadJob
import ir.dalrelio.downloader.downloaditem.torrent.TorrentFileLinks
import ir.dalrelio.downloader.downloaditem.torrent.TorrentLinks
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LinksTest {
    /**
     * createJob only builds jobs here and never resumes them, so this folder just receives the
     * ".downloader" data folder path.
     */
    private val folder = Files.createTempDirectory("links").toFile()

    @Test
    fun `links pick their job and others are refused`() {
        // A magnet with a 40-character btih hash and a display name is taken as a torrent.
        assertIs<TorrentDownloadJob>(createJob("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=a+b", folder))
        assertIs<TorrentDownloadJob>(createJob("https://host/x.torrent?k=1", folder))
        // A .torrent link can be an https URL with a query string or an absolute local path.
        assertIs<TorrentDownloadJob>(createJob("/tmp/x.torrent", folder))
        assertIs<MediaDownloadJob>(createJob("https://www.youtube.com/watch?v=abc", folder))
        // A plain http file URL is not a torrent, so it falls to the media job.
        assertIs<MediaDownloadJob>(createJob("http://127.0.0.1:8080/clip.mp4", folder))
        // Refused links: an empty link, a magnet without xt, an ftp URL, a relative .torrent path,
        // and an http URL with no host. Each link is passed as the assertion message to name the
        // one that fails.
        for (refused in listOf("", "magnet:?dn=x", "ftp://host/x", "x.torrent", "http:///path")) {
            assertFailsWith<IllegalArgumentException>(refused) { createJob(refused, folder) }
        }
    }

    @Test
    fun `torrent link rules`() {
        // A btmh hash is accepted for naming as well, and "+" in dn decodes to a space.
        assertEquals("a b", TorrentLinks.magnetDisplayName("magnet:?xt=urn:btmh:1220ab&dn=a+b"))
        // A bad percent escape in dn gives null rather than throwing.
        assertNull(TorrentLinks.magnetDisplayName("magnet:?xt=urn:btih:ab&dn=%zz"))
        assertNull(TorrentLinks.magnetDisplayName("https://host/x.torrent"))
        // A file URL is percent-decoded, so "%20" becomes a space in the path.
        assertEquals(File("/a b/x.torrent"), TorrentLinks.localTorrentFile("file:///a%20b/x.torrent"))
        assertNull(TorrentLinks.localTorrentFile("relative/x.torrent"))
        // ".torrent" must end the path, so "x.torrent.html" is not a remote torrent file.
        assertFalse(TorrentLinks.isRemoteTorrentFile("https://host/x.torrent.html"))
    }

    @Test
    fun `media page rules`() {
        val pages = listOf("https://youtu.be/abc", "https://m.youtube.com/shorts/x", "https://x.com/u/status/1",
            "https://old.reddit.com/r/a/comments/b", "https://www.facebook.com/reel/1", "https://vimeo.com/123")
        // Refused: a bare host, a watch path with a trailing slash, feed or profile pages, a
        // non-http scheme, and an unknown site.
        val notPages = listOf("https://youtu.be/", "https://youtube.com/watch/?v=a", "https://youtube.com/feed",
            "https://facebook.com/profile", "https://vimeo.com/", "ftp://vimeo.com/1", "https://example.com/v")
        pages.forEach { assertTrue(MediaLinks.isMediaPageLink(it), it) }
        notPages.forEach { assertFalse(MediaLinks.isMediaPageLink(it), it) }
    }

    @Test
    fun `torrent file trackers, web seeds and private flag`() {
        // The top-level announce "A" is absent from the list [[B],[C]], so it becomes its own
        // first tier. Inside info, private is the integer 1, and the empty string in url-list is
        // dropped.
        val links = TorrentFileLinks.read(
            ("d8:announce1:A13:announce-listll1:Bel1:Cee4:infod7:privatei1ee" +
                "8:url-listl1:S0:ee").toByteArray()
        )
        assertEquals(listOf(listOf("A"), listOf("B"), listOf("C")), links.trackerTiers)
        assertEquals(listOf("S"), links.webSeeds)
        assertTrue(links.isPrivate)
        // Here announce "B" is already in the tier [A, B], so no tier is added. url-list is a
        // single string rather than a list. private is the string "1", which doesn't count as
        // private.
        val single = TorrentFileLinks.read("d8:announce1:B13:announce-listll1:A1:Bee8:url-list1:S4:infod7:private1:1ee".toByteArray())
        assertEquals(listOf(listOf("A", "B")), single.trackerTiers)
        assertEquals(listOf("S"), single.webSeeds)
        assertFalse(single.isPrivate)
        // Input that isn't a dictionary yields EMPTY rather than an exception.
        assertEquals(TorrentFileLinks.EMPTY, TorrentFileLinks.read("li1ee".toByteArray()))
    }
}
