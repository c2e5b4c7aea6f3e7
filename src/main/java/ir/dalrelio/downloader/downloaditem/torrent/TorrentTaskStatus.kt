/*
 * Holds one immutable snapshot of a torrent task's state, byte counters, rates and swarm detail,
 * with zero or -1 defaults so callers may supply only the basic counters. The isComplete property
 * derives completion from the state first, then falls back to comparing byte counts.
 */
package ir.dalrelio.downloader.downloaditem.torrent

/**
 * A point-in-time snapshot of a BitTorrent task: transfer counters (peers/seeds/rates)
 * plus swarm-level detail (uploads, piece counts/size, swarm totals, and a per-file
 * breakdown).
 */
data class TorrentTaskStatus(
    val state: State,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val downloadRate: Long,
    val peers: Int,
    val seeds: Int,
    val error: String?,
    val uploadRate: Long = 0L,
    /** Total number of torrent pieces. */
    val piecesTotal: Int = 0,
    /** Number of fully-downloaded pieces. */
    val piecesDone: Int = 0,
    /** Piece length in bytes (0 when unknown). */
    val pieceLength: Long = 0L,
    /** Pieces currently being downloaded (in progress, not yet complete). */
    val piecesInProgress: Int = 0,
    /**
     * Swarm-wide seed/peer totals, or -1 when they are not known. Unlike [seeds]
     * and [peers] these describe the whole swarm.
     */
    val swarmSeeds: Int = -1,
    val swarmPeers: Int = -1,
    /** Per-file progress. */
    val files: List<TorrentFileProgress> = emptyList(),
) {
    /**
     * The lifecycle phase reported for the task.
     */
    enum class State {
        /** Checking existing data to find which pieces are already present. */
        CheckingFiles,
        /** Resolving torrent metadata. */
        DownloadingMetadata,
        /** Actively downloading pieces. */
        Downloading,
        /**
         * Counts as complete in isComplete whatever the byte counters say.
         */
        Finished,
        Seeding,
        /**
         * Not complete on its own, so isComplete checks the bytes: totalBytes 100 with
         * downloadedBytes 100 gives true, but totalBytes 0 always gives false.
         */
        Unknown,
    }

    /** True once the payload has been fully downloaded. */
    val isComplete: Boolean
        get() = state == State.Finished || state == State.Seeding ||
                (totalBytes > 0 && downloadedBytes >= totalBytes)
}
