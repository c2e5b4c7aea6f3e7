package ir.dalrelio.downloader.downloaditem.media

import java.io.IOException

/**
 * Signals that a stream URL is no longer valid, so retrying with the same URL is pointless.
 */
class StreamUrlExpiredException(
    message: String,
) : IOException(message)
