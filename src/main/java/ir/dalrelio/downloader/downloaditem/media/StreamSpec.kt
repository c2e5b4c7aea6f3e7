package ir.dalrelio.downloader.downloaditem.media

/**
 * A single resolved stream for a concrete format id.
 *
 * [url] is the direct stream URL and [headers] are the HTTP headers a request for [url] carries.
 * [availableAt] is optional.
 */
data class StreamSpec(
    val formatId: String,
    val url: String,
    val headers: Map<String, String>,
    val size: Long,
    val ext: String,
    val availableAt: Long?,
)
