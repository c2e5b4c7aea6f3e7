/*
 * Provides desktop versions of two process helpers, tree kill and exit callback.
 */
package ir.dalrelio.downloader.downloaditem.media

/**
 * Kills this process and its whole subtree. Destroying the process alone doesn't
 * touch its descendants, so they are killed explicitly.
 */
fun Process.destroyTree(force: Boolean) {
    // The descendants are listed before anything is killed. If listing fails, the list is empty
    // and only this process is killed.
    val descendants = runCatching { toHandle().descendants().toList() }.getOrDefault(emptyList())
    if (force) {
        descendants.forEach { it.destroyForcibly() }
        destroyForcibly()
    } else {
        descendants.forEach { it.destroy() }
        destroy()
    }
}

fun Process.whenExited(block: () -> Unit) {
    // block runs after exit whether the future completes normally or with an error.
    onExit().whenComplete { _, _ -> block() }
}
