/*
 * Makes libtorrent4j's native library available once per process. On the first call it copies the
 * library matching the OS and CPU from the classpath into the given directory. It then sets the
 * libtorrent4j.jni.path property to that file, unless the property is already set. Later calls
 * return at once, whatever directory they pass.
 */
package ir.dalrelio.downloader.downloaditem.torrent

import java.io.File
import java.io.FileOutputStream

/**
 * Extracts the libtorrent4j native library for the current OS+arch from the jar to a writable
 * directory and points libtorrent4j at it. Runs at most once.
 */
object NativeLibraryLoader {
    /**
     * Volatile so the lock-free fast-path read sees the write made inside the lock.
     */
    @Volatile private var loaded = false

    fun ensureLoaded(nativeDir: File) {
        if (loaded) return
        synchronized(this) {
            // Checked again inside the lock so that two threads that both passed the first check
            // don't both extract.
            if (loaded) return
            // If libtorrent4j is already pointed at a native library path, keep it and don't
            // extract anything.
            val existing = System.getProperty("libtorrent4j.jni.path")
            if (existing.isNullOrEmpty()) {
                extract(nativeDir)?.let { file ->
                    System.setProperty("libtorrent4j.jni.path", file.absolutePath)
                }
            }
            // Set even when nothing was extracted, so a missing resource is not searched for
            // again.
            loaded = true
        }
    }

    private fun extract(nativeDir: File): File? {
        val os = System.getProperty("os.name").lowercase()
        val archRaw = System.getProperty("os.arch").lowercase()
        // Any architecture other than aarch64 or arm64 is treated as x86_64, e.g. "amd64" becomes
        // x86_64.
        val arch = if (archRaw == "aarch64" || archRaw == "arm64") "arm64" else "x86_64"
        val fileName = when {
            os.contains("mac") -> "libtorrent4j.dylib"
            os.contains("win") -> "libtorrent4j.dll"
            else -> "libtorrent4j.so"
        }
        // Try the arch-specific location first, then flat layouts.
        val candidates = listOf("lib/$arch/$fileName", "lib/$fileName", fileName)

        val cl = LibTorrentEngine::class.java.classLoader
        for (candidate in candidates) {
            // A missing resource moves on to the next candidate; the first one found is used.
            val stream = cl.getResourceAsStream(candidate) ?: continue
            stream.use { input ->
                nativeDir.mkdirs()
                val out = File(nativeDir, fileName)
                // Write via tmp + rename so a half-written library is never left at the target path.
                val tmp = File(nativeDir, "$fileName.tmp")
                FileOutputStream(tmp).use { input.copyTo(it) }
                // If the rename fails, e.g. because out already exists, the existing file is
                // deleted and the rename is tried once more.
                if (!tmp.renameTo(out)) {
                    out.delete(); tmp.renameTo(out)
                }
                return out
            }
        }
        // Not found in the jar; leave loading to libtorrent4j itself.
        return null
    }
}
