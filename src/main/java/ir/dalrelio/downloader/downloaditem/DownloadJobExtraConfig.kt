package ir.dalrelio.downloader.downloaditem

/** Extra settings a job type can receive beside its item. */
interface DownloadJobExtraConfig
