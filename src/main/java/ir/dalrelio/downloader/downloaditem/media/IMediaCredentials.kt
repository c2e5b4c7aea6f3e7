/*
 * Media download credentials carrying a quality choice and optional request headers.
 */
package ir.dalrelio.downloader.downloaditem.media

import ir.dalrelio.downloader.downloaditem.IDownloadCredentials

interface IMediaCredentials : IDownloadCredentials {
    val quality: String
    val headers: Map<String, String>?
}
