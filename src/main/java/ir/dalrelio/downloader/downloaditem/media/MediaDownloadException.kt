package ir.dalrelio.downloader.downloaditem.media

/**
 * Plain Exception subclass that carries only a message, with no cause.
 */
class MediaDownloadException(
    message: String,
) : Exception(message)
