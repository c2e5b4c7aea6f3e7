package ir.dalrelio.downloader.connection

/** What a response says about the file behind a link. */
interface IResponseInfo {
    val isSuccessFul: Boolean
    val requiresAuth: Boolean
    val requireBasicAuth: Boolean
    val resumeSupport: Boolean
    val isWebPage: Boolean
    val unsuccessFullException: Throwable?
}
