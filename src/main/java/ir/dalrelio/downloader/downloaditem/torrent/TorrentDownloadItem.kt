/*
 * The torrent item: the common IDownloadItem fields plus the info hash and the file count.
 * contentLength starts at -1 until a size is known, and a speedLimit of 0 means no limit is set.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.downloaditem.DownloadStatus
import ir.dalrelio.downloader.downloaditem.IDownloadItem

data class TorrentDownloadItem(
    override var id: Long,
    override var folder: String,
    override var name: String,
    override var link: String,
    override var contentLength: Long = -1,
    override var downloadedBytes: Long = 0,
    override var status: DownloadStatus = DownloadStatus.Added,
    override var startTime: Long? = null,
    override var completeTime: Long? = null,
    override var speedLimit: Long = 0,
    var infoHash: String? = null,
    var fileCount: Int = 0,
) : IDownloadItem {
    /**
     * Passing id selects the generated data-class copy, which returns a new instance with every
     * field equal. Calling copy() with no arguments here would recurse into this method.
     */
    override fun copy(): TorrentDownloadItem = copy(id = id)

    /**
     * Overwrites every field in place, so code holding this instance sees the other item's values.
     * A new property must be added here too, or it keeps its old value.
     */
    fun applyFrom(other: TorrentDownloadItem) {
        id = other.id
        folder = other.folder
        name = other.name
        link = other.link
        contentLength = other.contentLength
        downloadedBytes = other.downloadedBytes
        status = other.status
        startTime = other.startTime
        completeTime = other.completeTime
        speedLimit = other.speedLimit
        infoHash = other.infoHash
        fileCount = other.fileCount
    }
}
