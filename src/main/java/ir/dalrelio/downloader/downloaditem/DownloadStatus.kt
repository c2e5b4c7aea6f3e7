/*
 * The five values a download item's status can take. Completed and Error are the ones that end
 * main's loop.
 */
package ir.dalrelio.downloader.downloaditem

enum class DownloadStatus {
    Added,
    Downloading,
    Paused,
    Error,
    Completed,
}
