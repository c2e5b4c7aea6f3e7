/*
 * Carries a media page's title, extension, size estimate, duration and extractor. It answers the
 * IResponseInfo questions with fixed values: it is successful, needs no auth, supports resume, is
 * not a web page and has no failure exception.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.connection.IResponseInfo

/**
 * Title and container extension of a media page. Implements [IResponseInfo] so it
 * can stand in for a direct file's response info.
 */
data class MediaMetadata(
    val title: String,
    val ext: String,
    /** Estimated download size in bytes. */
    val sizeEstimate: Long,
    /** Video length in seconds, or `null` when unknown. */
    val durationSeconds: Long?,
    val extractor: String?,
) : IResponseInfo {
    override val isSuccessFul: Boolean
        get() = true

    override val requiresAuth: Boolean
        get() = false

    override val requireBasicAuth: Boolean
        get() = false

    override val resumeSupport: Boolean
        get() = true

    override val isWebPage: Boolean
        get() = false

    override val unsuccessFullException: Throwable?
        get() = null
}
