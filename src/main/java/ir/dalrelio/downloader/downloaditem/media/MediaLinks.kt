package ir.dalrelio.downloader.downloaditem.media

import java.net.URI
import java.util.Locale

/**
 * Decides whether a URL is a *web page* (e.g. a YouTube video page) that should be
 * downloaded with yt-dlp.
 *
 * Only URLs that clearly look like one of the known sites are treated as media pages.
 */
object MediaLinks {

    /** Placeholder displayed while the real video title is being fetched. */
    const val PLACEHOLDER_NAME = "video"

    /**
     * Each entry matches the exact host or any subdomain, so "m.youtube.com" counts.
     */
    private val youtubeHosts = listOf("youtube.com", "youtube-nocookie.com")

    /**
     * Whole video/audio sites whose pages link to media, matched by the
     * exact host or any subdomain.
     */
    private val videoSiteHosts = listOf(
        "vimeo.com", "dailymotion.com", "dai.ly", "twitch.tv", "tiktok.com",
        "soundcloud.com", "bilibili.com", "streamable.com", "rumble.com",
        "v.redd.it", "odysee.com", "bitchute.com", "kick.com",
        "ok.ru", "vk.com", "vkvideo.ru", "ted.com", "9gag.com", "coub.com",
        "nicovideo.jp", "mixcloud.com", "bandcamp.com", "imgur.com", "loom.com",
        "vidio.com", "aparat.com", "zdf.de", "arte.tv", "bbc.co.uk", "cnn.com",
    )

    /**
     * Mixed hosts where only URL *paths* that lead to a video are handled.
     * Matched by exact host or any subdomain, on the path prefixes listed per host.
     */
    private val videoPaths = mapOf(
        "facebook.com" to listOf("/watch", "/reel/", "/videos/", "/share/v/", "/share/r/"),
        "fb.watch" to listOf("/"), // any non-root short link counts
        "instagram.com" to listOf("/reel/", "/reels/", "/p/", "/tv/"),
        "threads.net" to listOf("/post/"),
        "pinterest.com" to listOf("/pin/"),
        "linkedin.com" to listOf("/posts/", "/feed/update/"),
        "tumblr.com" to listOf("/video/", "/post/"),
        "archive.org" to listOf("/details/"),
    )

    /**
     * True when [link] is a page/post URL that yt-dlp should resolve to a video.
     */
    fun isMediaPageLink(link: String): Boolean {
        // Any parse failure, such as a space in the text, makes the link count as not a media page
        // instead of throwing.
        val uri = try {
            URI(link.trim())
        } catch (_: Throwable) {
            return false
        }
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return false
        val path = uri.path.orEmpty()
        // The query stays percent-encoded and is only searched by substring, so "list=x&v=abc"
        // passes the watch check.
        val query = uri.rawQuery.orEmpty()

        // Short YouTube links: any non-root path counts.
        if (host == "youtu.be") {
            // "/" or "//" trims to empty and gives false, while "/abc" gives true.
            return path.trim('/').isNotEmpty()
        }

        if (youtubeHosts.any { host == it || host.endsWith(".$it") }) {
            return when {
                // The path must equal "/watch" exactly, so "/watch/" falls through to false.
                path == "/watch" && query.contains("v=") -> true
                path.startsWith("/shorts/") -> true
                path.startsWith("/live/") -> true
                path.startsWith("/embed/") -> true
                else -> false
            }
        }

        // X/Twitter and Reddit: only the post path counts.
        if ((host == "x.com" || host == "twitter.com") && path.contains("/status/")) return true
        // The suffix test has no dot, so any host ending in "reddit.com", such as
        // "old.reddit.com", passes.
        if (host.endsWith("reddit.com") && path.contains("/comments/")) return true

        // Mixed hosts: match only the known video paths.
        videoPaths.entries.firstOrNull { host == it.key || host.endsWith(".${it.key}") }?.let { (_, vidPaths) ->
            return path.trim('/').isNotEmpty() && vidPaths.any { path.startsWith(it) }
        }

        // Whole dedicated video sites: any non-root page is a video.
        if (videoSiteHosts.any { host == it || host.endsWith(".$it") }) {
            // "vimeo.com/123" is true and "vimeo.com/" is false.
            return path.trim('/').isNotEmpty()
        }

        return false
    }

    /**
     * True when [link] is any http(s) URL with a non-blank host.
     */
    fun isWebLink(link: String): Boolean {
        val uri = try {
            URI(link.trim())
        } catch (_: Throwable) {
            return false
        }
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        // A URI without an authority has a null host and is rejected.
        val host = uri.host
        return host != null && host.isNotBlank()
    }

    fun validate(link: String) {
        require(isWebLink(link)) {
            "not a web page link"
        }
    }
}
