package ir.dalrelio.downloader.downloaditem

import ir.dalrelio.downloader.DownloadManager
import ir.dalrelio.downloader.destination.DownloadDestination
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One download item and the work that downloads it. Subclasses start the work in [resume] and
 * stop it in [pause]; the base keeps the item's status and tells the [downloadManager].
 */
abstract class DownloadJob(
    val downloadManager: DownloadManager,
) {
    abstract val downloadItem: IDownloadItem

    abstract fun getDestination(): DownloadDestination

    /** Lives as long as the job; each download runs in a child scope of it. */
    val scope = CoroutineScope(SupervisorJob())

    protected val _isDownloadActive = MutableStateFlow(false)
    val isDownloadActive: StateFlow<Boolean> = _isDownloadActive.asStateFlow()

    /** The scope of the running download, cancelled by [pause]. */
    protected var activeDownloadScope: CoroutineScope? = null

    private val bootLock = Mutex()
    private var booted = false
    private val saveLock = Mutex()

    protected fun newScopeBasedOn(scope: CoroutineScope): CoroutineScope =
        CoroutineScope(scope.coroutineContext + Job(scope.coroutineContext.job))

    /** Runs [actualBoot] and [actualRestoreState] once. */
    suspend fun boot() {
        bootLock.withLock {
            if (booted) return
            actualBoot()
            actualRestoreState()
            booted = true
        }
    }

    suspend fun saveState() {
        saveLock.withLock { actualSaveState() }
    }

    protected fun onDownloadResuming(isResuming: Boolean) {
        if (isResuming) downloadManager.onDownloadItemChange(downloadItem)
    }

    protected fun onDownloadResumed() {
        downloadManager.onDownloadItemChange(downloadItem)
    }

    protected suspend fun onDownloadFinished() {
        downloadItem.status = DownloadStatus.Completed
        downloadItem.completeTime = System.currentTimeMillis()
        _isDownloadActive.update { false }
        saveState()
        downloadManager.onDownloadItemChange(downloadItem)
    }

    /** A [CancellationException] is a pause; any other throwable is an error. */
    protected suspend fun onDownloadCanceled(throwable: Throwable) {
        _isDownloadActive.update { false }
        if (downloadItem.status != DownloadStatus.Completed) {
            downloadItem.status = if (throwable is CancellationException) DownloadStatus.Paused
            else DownloadStatus.Error
        }
        saveState()
        downloadManager.onDownloadItemChange(downloadItem, throwable.takeIf { it !is CancellationException })
    }

    abstract suspend fun actualBoot()

    abstract fun initializeDestination()

    abstract suspend fun resume()

    abstract suspend fun pause(throwable: Throwable = CancellationException("paused"))

    abstract suspend fun reset()

    abstract fun getDownloadedSize(): Long

    /** Bytes per second while downloading. */
    abstract fun getLiveSpeed(): Long?

    abstract suspend fun actualSaveState()

    abstract suspend fun actualRestoreState()

    abstract fun reloadSettings()

    /** Applies [updater] to the item and returns it; [extraConfig] carries what the item can't. */
    abstract suspend fun changeConfig(
        updater: (IDownloadItem) -> Unit,
        extraConfig: DownloadJobExtraConfig?,
    ): IDownloadItem

    abstract suspend fun extraConfigsReceived(config: DownloadJobExtraConfig)
}
