/*
 * A message-only exception for torrent failures. TorrentMetadataResolver throws it for a link that
 * is neither remote nor local.
 */
package ir.dalrelio.downloader.downloaditem.torrent

class TorrentDownloadException(
    message: String,
) : Exception(message)
