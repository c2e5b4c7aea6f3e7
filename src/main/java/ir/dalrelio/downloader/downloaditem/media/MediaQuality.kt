/*
 * Lists the quality choices in order from best to audio-only, each with a lookup id, a label and
 * an optional height cap.
 */
package ir.dalrelio.downloader.downloaditem.media

/**
 * The video quality (resolution) ceiling the user can pick for a media download.
 * [AudioOnly] extracts just the audio track.
 */
enum class MediaQuality(
    /** Id used to look up the choice. */
    val id: String,
    /** Label shown in the UI. */
    val title: String,
    /** Max video height in pixels, or `null` for "best available" / audio-only. */
    val height: Int?,
) {
    /**
     * Best and AudioOnly both have a null height, so height alone cannot tell them apart.
     */
    Best("best", "Best available", null),
    P2160("2160", "4K (2160p)", 2160),
    P1440("1440", "1440p", 1440),
    P1080("1080", "Full HD (1080p)", 1080),
    P720("720", "HD (720p)", 720),
    P480("480", "480p", 480),
    P360("360", "360p", 360),
    AudioOnly("audio", "Audio only (m4a)", null);

    companion object {
        /** Default quality: full HD. */
        val default = P1080

        /**
         * An unknown or null id falls back to P1080, so of("999") and of(null) both give P1080.
         */
        fun of(id: String?): MediaQuality = entries.firstOrNull { it.id == id } ?: default
    }
}
