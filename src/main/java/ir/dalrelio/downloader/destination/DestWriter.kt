package ir.dalrelio.downloader.destination

/** Writes the bytes of one part into a destination. */
interface DestWriter
