package ir.dalrelio.downloader.part

/** A range of a download that one writer fills. */
interface DownloadPart
