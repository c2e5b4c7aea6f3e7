/*
 * The mutable fields shared by every download item kind. copy() gives a separate instance, which
 * DownloadListDb.update stores in place of the live item.
 */
package ir.dalrelio.downloader.downloaditem

/** The fields every download item has. */
interface IDownloadItem {
    var id: Long
    var folder: String
    var name: String
    var link: String
    var contentLength: Long
    var downloadedBytes: Long
    var status: DownloadStatus
    var startTime: Long?
    var completeTime: Long?
    var speedLimit: Long

    fun copy(): IDownloadItem
}
