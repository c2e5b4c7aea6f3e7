package ir.dalrelio.downloader.downloaditem

import arrow.core.Option

/** What is needed to download a link. */
interface IDownloadCredentials {
    val link: String
    val downloadPage: String?

    /** Throws IllegalArgumentException when the link can't be downloaded by this kind. */
    fun validateCredentials()

    fun copy(link: Option<String>, downloadPage: Option<String>): IDownloadCredentials
}
