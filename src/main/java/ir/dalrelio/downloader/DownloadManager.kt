package ir.dalrelio.downloader

import ir.dalrelio.downloader.downloaditem.IDownloadItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the download list and tells [onItemChange] about every change of an item.
 * Job state and resume files go under [downloadDataFolder].
 */
class DownloadManager(
    val downloadDataFolder: File,
    private val onItemChange: (IDownloadItem, Throwable?) -> Unit = { _, _ -> },
) {
    /** The list of items, kept in memory by id. */
    class DownloadListDb {
        private val items = ConcurrentHashMap<Long, IDownloadItem>()

        fun update(item: IDownloadItem) {
            items[item.id] = item.copy()
        }
    }

    val dlListDb = DownloadListDb()

    fun calculateOutputFile(item: IDownloadItem): File = File(item.folder, item.name)

    fun onDownloadItemChange(item: IDownloadItem, error: Throwable? = null) {
        onItemChange(item, error)
    }
}
