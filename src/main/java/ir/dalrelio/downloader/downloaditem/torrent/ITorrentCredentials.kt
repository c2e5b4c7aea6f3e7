package ir.dalrelio.downloader.downloaditem.torrent

import ir.dalrelio.downloader.downloaditem.IDownloadCredentials

/**
 * Marker for torrent credentials; no additional fields are stored here.
 */
interface ITorrentCredentials : IDownloadCredentials
