/*
 * Prepares torrents for libtorrent4j and converts its results back into the downloader's own
 * types. Magnet links get extra public trackers appended before use. A live handle gets the
 * tracker tiers and web seeds parsed from the raw .torrent bytes. libtorrent's TorrentInfo and
 * status state are mapped to TorrentMetadata and TorrentTaskStatus.State. The only state these
 * private helpers share is the FALLBACK_TRACKERS list.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import org.libtorrent4j.AnnounceEntry
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.TorrentStatus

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
