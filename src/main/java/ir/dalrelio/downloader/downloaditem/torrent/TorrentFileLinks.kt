/*
 * Parses the raw bytes of a .torrent metainfo file into tracker tiers, web seeds and a private
 * flag. The companion's read decodes the whole buffer with the nested Bencode reader, which moves
 * one cursor through the bytes and returns maps, lists, Longs and ByteArrays. read then picks keys
 * out of the root map by type and skips values of an unexpected shape. A root that is not a
 * dictionary yields EMPTY, but malformed input makes read throw.
 */
package ir.dalrelio.downloader.downloaditem.torrent

/**
 * Tracker and web-seed hints carried inside a .torrent file.
 *
 * The "announce" and "announce-list" keys of the bencoded metainfo list
 * announce-URLs, "url-list" references web seeds.
 */
class TorrentFileLinks(
    val trackerTiers: List<List<String>>,
    val webSeeds: List<String>,

    /**
     * True when the metainfo's "info" dictionary sets "private" to 1.
     */
    val isPrivate: Boolean,
) {
    companion object {
        /**
         * Returned when the root is not a dictionary: no trackers, no seeds, not private.
         */
        val EMPTY = TorrentFileLinks(
            emptyList(),
            emptyList(),
            isPrivate = false,
        )

        fun read(bytes: ByteArray): TorrentFileLinks {
            @Suppress("UNCHECKED_CAST")
            val root = Bencode(bytes).read() as? Map<String, Any?>
                ?: return EMPTY

            // Each announce-list entry becomes one tier, and non-string URLs are dropped; tiers
            // that end up empty are skipped, so no tier is an empty list.
            val tiers = mutableListOf<List<String>>()
            (root["announce-list"] as? List<*>)?.forEach { tier ->
                val urls = (tier as? List<*>)
                    ?.mapNotNull { (it as? ByteArray)?.decodeToString() }
                    .orEmpty()
                if (urls.isNotEmpty()) tiers += urls
            }
            (root["announce"] as? ByteArray)?.decodeToString()?.let { single ->
                val known = tiers.any { single in it }
                // The lone announce URL gets its own front tier only if no tier lists it already.
                // For example, "A" with [[B],[C]] gives [[A],[B],[C]], while [[A,B]] stays as it
                // is.
                if (!known) tiers.add(0, listOf(single))
            }

            // url-list may be one string or a list of strings; both become a list, and blank
            // entries are dropped.
            val seeds = when (val list = root["url-list"]) {
                is ByteArray -> listOf(list.decodeToString())
                is List<*> -> list.mapNotNull { (it as? ByteArray)?.decodeToString() }
                else -> emptyList()
            }.filter { it.isNotBlank() }

            // Only the integer 1 counts; a missing key, a string or 0 gives false.
            val isPrivate = ((root["info"] as? Map<*, *>)?.get("private") as? Long) == 1L

            return TorrentFileLinks(tiers, seeds, isPrivate)
        }
    }

    /**
     * Minimal bencode reader. Dictionaries and lists come back as Map and List,
     * integers as Long, strings as raw ByteArray.
     */
    private class Bencode(private val data: ByteArray) {
        /**
         * Each read call consumes exactly one value and leaves pos just after it, so nested reads
         * advance this shared cursor in order.
         */
        private var pos = 0
        private var depth = 0

        fun read(): Any? {
            // The first byte picks the type; anything but d, l or i is read as a length-prefixed
            // string.
            return when (peek().toInt().toChar()) {
                'd' -> {
                    enter()
                    pos++
                    val map = mutableMapOf<String, Any?>()
                    // peek throws at end of data, so an unclosed container fails instead of
                    // looping forever.
                    while (peek() != 'e'.code.toByte()) {
                        // The cast fails on non-string keys; a repeated key overwrites the earlier
                        // value.
                        val key = (read() as ByteArray).decodeToString()
                        map[key] = read()
                    }
                    pos++
                    depth--
                    map
                }

                'l' -> {
                    enter()
                    pos++
                    val list = mutableListOf<Any?>()
                    while (peek() != 'e'.code.toByte()) list.add(read())
                    pos++
                    depth--
                    list
                }

                'i' -> {
                    // For "i42e" at pos 0, end is 3 and the digits at 1..2 give 42; pos becomes 4,
                    // and non-numeric digits throw.
                    val end = indexOf('e'.code.toByte(), pos)
                    val value = String(data, pos + 1, end - pos - 1).toLong()
                    pos = end + 1
                    value
                }

                else -> {
                    val colon = indexOf(':'.code.toByte(), pos)
                    // For "4:spam" at pos 0, colon is 1, length 4 and start 2; pos ends at 6, and
                    // bytes 2..5 are returned.
                    val length = String(data, pos, colon - pos).toInt()
                    val start = colon + 1
                    require(length >= 0 && length <= data.size - start) { "invalid bencoded string length" }
                    pos = start + length
                    data.copyOfRange(start, pos)
                }
            }
        }

        private fun peek(): Byte {
            require(pos < data.size) { "unexpected end of bencoded data" }
            return data[pos]
        }

        /**
         * Limits nesting to MAX_DEPTH so deeply nested input fails before recursion grows
         * unbounded.
         */
        private fun enter() {
            depth++
            require(depth <= MAX_DEPTH) { "bencoded data nested too deeply" }
        }

        private fun indexOf(b: Byte, from: Int): Int {
            var i = from
            while (i < data.size && data[i] != b) i++
            require(i < data.size) { "unexpected end of bencoded data" }
            return i
        }

        private companion object {
            const val MAX_DEPTH = 512
        }
    }
}
