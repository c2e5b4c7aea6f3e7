/*
 * Overwrites each listed property of the receiver with the matching value from another item,
 * including id, status and progress. After the call, the receiver mirrors the other item's state
 * in place.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.downloaditem.IDownloadItem

data class MediaDownloadItem(
    override var id: Long,
    override var folder: String,
    override var name: String = MediaLinks.PLACEHOLDER_NAME,
    override var link: String,
    override var contentLength: Long = -1,
    var downloadPage: String? = null,
    var dateAdded: Long = System.currentTimeMillis(),
    override var startTime: Long? = null,
    override var completeTime: Long? = null,
    override var status: DownloadStatus = DownloadStatus.Added,
    var preferredConnectionCount: Int? = null,
    override var speedLimit: Long = 0,
    var fileChecksum: String? = null,
    var quality: String = MediaQuality.default.id,
    var headers: Map<String, String>? = null,
    override var downloadedBytes: Long = 0,
) : IDownloadItem {
    override fun copy(): MediaDownloadItem = copy(id = id)
}

fun MediaDownloadItem.applyFrom(other: MediaDownloadItem) {
    id = other.id
    folder = other.folder
    name = other.name
    link = other.link
    contentLength = other.contentLength
    downloadPage = other.downloadPage
    dateAdded = other.dateAdded
    startTime = other.startTime
    completeTime = other.completeTime
    status = other.status
    preferredConnectionCount = other.preferredConnectionCount
    speedLimit = other.speedLimit
    fileChecksum = other.fileChecksum
    quality = other.quality
    headers = other.headers
    downloadedBytes = other.downloadedBytes
}
