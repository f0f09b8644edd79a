/*
 * Turns a query response body into QueryItem rows. The body may be an array, or an object holding
 * it under data, items, result or all-digit keys. Each entry needs a positive id, and its title,
 * poster and subtitle are picked from several alternative fields. A blank or malformed body gives
 * an empty list.
 */
package com.daldeno.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object QueryResponseParser {
    fun parseItems(json: String): List<QueryItem> {
        if (json.isBlank()) return emptyList()

        // Malformed JSON is caught here and yields an empty list instead of throwing.
        val root = runCatching { JSONTokener(json).nextValue() }.getOrNull() ?: return emptyList()
        val arr = extractArray(root) ?: return emptyList()
        val out = ArrayList<QueryItem>(arr.length())

        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // postID is tried before id. Entries that are missing both or whose value is zero or
            // negative are skipped.
            val id = optLong(obj, "postID") ?: optLong(obj, "id") ?: continue
            if (id <= 0L) continue

            // The first non-blank field wins, and a fixed placeholder title is used when all of
            // them are blank.
            val title = firstNonBlank(
                optText(obj, "title"),
                optText(obj, "postTitle"),
                optText(obj, "fa_title"),
                optText(obj, "name")
            ).ifBlank { "بدون عنوان" }

            // If no field holds a poster, poster is null, and no preload is queued for that item.
            val poster = firstNonBlank(
                optText(obj, "thumbnail"),
                optText(obj, "poster"),
                optText(obj, "bgback"),
                optText(obj, "bg"),
                optText(obj, "photo")
            ).ifBlank { null }

            val subtitle = buildSubtitle(
                release = optText(obj, "release"),
                imdb = optText(obj, "imdb_rate")
            )

            out.add(
                QueryItem(
                    id = id,
                    title = title,
                    subtitle = subtitle,
                    poster = poster
                )
            )
        }

        return out
    }

    private fun buildSubtitle(release: String?, imdb: String?): String? {
        val year = release?.trim().orEmpty()
        val rate = imdb?.trim().orEmpty()
        if (year.isEmpty() && rate.isEmpty()) return null
        // Example: release " 2010 " and imdb "8.1" are trimmed and appended after their labels,
        // with three spaces between them. If only one is present, only its part appears.
        return buildString {
            if (year.isNotEmpty()) append("سال: ").append(year)
            if (rate.isNotEmpty()) {
                if (isNotEmpty()) append("   ")
                append("IMDB: ").append(rate)
            }
        }
    }

    private fun extractArray(root: Any?): JSONArray? {
        return when (root) {
            is JSONArray -> root
            is JSONObject -> {
                // The named arrays are checked in this order, and the first one that exists wins
                // even when it is empty.
                root.optJSONArray("data")
                    ?: root.optJSONArray("items")
                    ?: root.optJSONArray("result")
                    ?: numericObjectToArray(root)
            }
            else -> null
        }
    }

    // Collects object values stored under all-digit keys ("0", "1", ...) into an array.
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        val out = JSONArray()
        var found = false
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.all { it.isDigit() }) {
                val child = obj.opt(key)
                if (child is JSONObject) {
                    out.put(child)
                    found = true
                }
            }
        }
        return if (found) out else null
    }

    private fun optLong(obj: JSONObject, key: String): Long? {
        if (!obj.has(key)) return null
        return runCatching {
            // Numbers are truncated, so 12.9 gives 12. Strings must hold a whole integer, so
            // "12.9" gives null.
            when (val value = obj.get(key)) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
        }.getOrNull()
    }

    // JSON null counts as missing; optString would give the text "null".
    private fun optText(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key, "")

    private fun firstNonBlank(vararg values: String): String {
        return values.firstOrNull { it.isNotBlank() } ?: ""
    }
}
