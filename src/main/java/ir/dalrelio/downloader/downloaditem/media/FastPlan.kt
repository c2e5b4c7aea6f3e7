/*
 * Turns an info-json document into a download plan of one or two direct http(s) streams with exact
 * sizes, or gives null when any stream falls short. fromInfoJson reads requested_formats, or falls
 * back to the root object, and builds a StreamSpec for each entry with its headers and cookies
 * folded in. It then takes the title and container extension from the root.
 */
package ir.dalrelio.downloader.downloaditem.media

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * A download plan of one or two direct streams, built from an info-json.
 */
data class FastPlan(
    val title: String,
    /** Final container extension (e.g. mp4). */
    val ext: String,
    val streams: List<StreamSpec>,
) {
    /**
     * The sum is exact because fromInfoJson accepts only streams whose filesize is positive.
     */
    val totalSize: Long get() = streams.sumOf { it.size }

    companion object {
        // Cookie attribute names that are not real cookie entries.
        private val cookieAttributes = setOf(
            "domain", "path", "expires", "max-age", "secure", "httponly", "samesite",
        )

        /**
         * Parse an info-json blob. Returns null unless it describes 1 or 2 direct http(s) streams
         * (from `requested_formats`, or the root itself) each with a known filesize, a format id and an ext.
         */
        fun fromInfoJson(json: String): FastPlan? {
            val root = runCatching { Json.parseToJsonElement(json).jsonObject }.getOrNull() ?: return null

            // Non-object entries are dropped silently, so an array of two objects and a string
            // still yields two streams.
            val requested = (root["requested_formats"] as? JsonArray)?.mapNotNull { it as? JsonObject }
            // An empty or missing requested_formats list makes the root itself the single stream.
            val streams = requested?.takeIf { it.isNotEmpty() } ?: listOf(root)
            if (streams.size > 2) return null
            val specs = streams.map { f ->
                val protocol = f.str("protocol") ?: return null
                if (protocol != "https" && protocol != "http") return null
                val url = f.str("url")?.takeIf { it.startsWith("http") } ?: return null
                val size = f.long("filesize")?.takeIf { it > 0 } ?: return null // need exact total
                val headers = (f["http_headers"] as? JsonObject)
                    ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }
                    ?.toMap().orEmpty().toMutableMap()
                // Fold cookies into the Cookie header, keeping only real name=value entries,
                // not attributes such as Domain=… or Path=/.
                f.str("cookies")?.let { c ->
                    val pairs = c.split(";").map { it.trim() }.filter {
                        "=" in it && it.substringBefore("=").trim().lowercase() !in cookieAttributes
                    }
                    // For example, "a=1; Path=/; b=2; flag" becomes "a=1; b=2". This replaces any
                    // Cookie header taken from http_headers.
                    if (pairs.isNotEmpty()) headers["Cookie"] = pairs.joinToString("; ")
                }
                StreamSpec(
                    formatId = f.str("format_id") ?: return null,
                    url = url,
                    headers = headers,
                    size = size,
                    ext = f.str("ext") ?: return null,
                    availableAt = f.long("available_at"),
                )
            }

            // The root's ext names the merged container; without it, the first stream's ext is
            // used.
            val ext = root.str("ext") ?: specs.first().ext
            return FastPlan(
                title = root.str("title")?.takeIf { it.isNotBlank() } ?: "video",
                ext = ext,
                streams = specs,
            )
        }

        /**
         * Only string primitives count, so a number or JSON null gives null.
         */
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        /**
         * Accepts integers or decimals, truncating 1234.9 to 1234.
         */
        private fun JsonObject.long(key: String): Long? =
            (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
    }
}
