/*
 * Turns a watch-history response body into HistoryItem objects and accepts several response shapes
 * and field names. parseItems reads the root value, extractArray finds the item list, and each
 * object is mapped by trying alternative keys in order before using defaults. Malformed input
 * gives an empty list instead of an exception. Entries without a positive post id or a thumbnail
 * are dropped.
 */
package com.daldeno.nativescreen.history

import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object HistoryResponseParser {

    fun parseItems(json: String): List<HistoryItem> {
        // Blank or unparsable input returns an empty list and never throws.
        if (json.isBlank()) return emptyList()

        val root = try {
            JSONTokener(json).nextValue()
        } catch (_: Throwable) {
            return emptyList()
        }

        val array: JSONArray = extractArray(root) ?: return emptyList()
        val out = ArrayList<HistoryItem>(array.length())

        for (i in 0 until array.length()) {
            // Non-object entries are skipped.
            val obj = array.optJSONObject(i) ?: continue

            val id = obj.optLongAny("objectID", "ID") ?: 0L
            val postId = obj.optLongAny("postID", "post_id", "postid") ?: 0L
            if (postId <= 0L) continue

            // A missing or non-positive id falls back to the post id: objectID 0 with postID 55
            // gives id 55.
            val finalId = if (id > 0L) id else postId

            // Each key is tried in turn until one gives non-blank text, and a fixed title is the
            // last fallback.
            val title = obj.optText("title")
                .ifBlank { obj.optText("PlayerTitle") }
                .ifBlank { obj.optText("postTitle") }
                .ifBlank { obj.optText("fa_title") }
                .ifBlank { obj.optText("name") }
                .ifBlank { "بدون عنوان" }

            val thumb = obj.optText("thumb")
                .ifBlank { obj.optText("thumbnail") }
                .ifBlank { obj.optText("poster") }
                .ifBlank { obj.optText("bgback") }

            val typeRaw = obj.optText("type")
                .ifBlank { obj.optText("post_type") }
                .ifBlank { obj.optText("postType") }

            val season = obj.optIntAny("season", "Season", "season_id") ?: 0
            val part = obj.optIntAny("part", "episode", "part_id") ?: 0

            val progressRaw = obj.optFloatAny("progress", "width")
            val currentTime = obj.optFloatAny("current_time")
            val duration = obj.optFloatAny("duration")

            // An explicit progress or width value wins; otherwise current_time over duration is
            // used, so 30 of 120 gives 25. A zero or missing duration gives 0.
            val progressPct = when {
                progressRaw != null -> progressRaw
                currentTime != null && duration != null && duration > 0f -> (currentTime / duration) * 100f
                else -> 0f
            }

            // Clamped to 0..100, then rounded: 104.6 becomes 100 and 33.5 becomes 34.
            val progress = progressPct.coerceIn(0f, 100f).roundToInt()

            // An item without any thumbnail is dropped after all its fields are read.
            if (thumb.isBlank()) continue

            out.add(
                HistoryItem(
                    id = finalId,
                    postId = postId,
                    title = title,
                    thumb = thumb,
                    progress = progress,
                    type = typeRaw.ifBlank { null },
                    season = season,
                    part = part,
                )
            )
        }

        return out
    }

    /**
     * An array root is used as it is; for an object, items is tried, then data, then digit-only
     * keys.
     */
    private fun extractArray(root: Any?): JSONArray? {
        return when (root) {
            is JSONArray -> root
            is JSONObject -> {
                val items = root.optJSONArray("items")
                if (items != null) return items
                val data = root.optJSONArray("data")
                if (data != null) return data
                return numericObjectToArray(root)
            }
            else -> null
        }
    }

    /**
     * Collects object values under digit-only keys in the order keys() returns them. Non-object
     * values are skipped, and finding none gives null.
     */
    private fun numericObjectToArray(obj: JSONObject): JSONArray? {
        val keys = obj.keys()
        var anyNumeric = false
        val arr = JSONArray()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k.all { it.isDigit() }) {
                val v = obj.opt(k)
                if (v is JSONObject) {
                    arr.put(v)
                    anyNumeric = true
                }
            }
        }
        return if (anyNumeric) arr else null
    }

    // JSON null counts as missing; optString would give the text "null".
    private fun JSONObject.optText(key: String): String = if (isNull(key)) "" else optString(key, "")

    /**
     * Only the first key that is present is read. A value that cannot be converted, such as the
     * text abc, gives null without trying later keys, and 12.9 is truncated to 12.
     */
    private fun JSONObject.optLongAny(vararg keys: String): Long? {
        for (k in keys) {
            if (!has(k)) continue
            return try {
                when (val v = get(k)) {
                    is Number -> v.toLong()
                    is String -> v.toLongOrNull()
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }

    /**
     * Same lookup rule as optLongAny, converting to Int.
     */
    private fun JSONObject.optIntAny(vararg keys: String): Int? {
        for (k in keys) {
            if (!has(k)) continue
            return try {
                when (val v = get(k)) {
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull()
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }

    /**
     * Same lookup rule as optLongAny, converting to Float.
     */
    private fun JSONObject.optFloatAny(vararg keys: String): Float? {
        for (k in keys) {
            if (!has(k)) continue
            return try {
                when (val v = get(k)) {
                    is Number -> v.toFloat()
                    is String -> v.toFloatOrNull()
                    else -> null
                }
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }
}
