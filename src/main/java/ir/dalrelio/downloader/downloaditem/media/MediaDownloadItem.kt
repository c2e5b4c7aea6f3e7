/*
 * Overwrites each listed property of the receiver with the matching value from another item,
 * including id, status and progress. After the call, the receiver mirrors the other item's state
 * in place.
 */
package ir.dalrelio.downloader.downloaditem.media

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
