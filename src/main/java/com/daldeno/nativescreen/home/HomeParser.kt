/*
 * Turns a home-screen JSON response into HomeWidget objects, each carrying its parsed HomeItem
 * list. parseWidgets finds the widgets array, then parseItems and parseItem map each entry. The
 * opt helpers handle every field read, so missing, JSON-null or blank values become null and
 * non-string values arrive as strings. JSON text that cannot be parsed gives an empty list instead
 * of an exception.
 */
package com.daldeno.nativescreen.home

import org.json.JSONArray
import org.json.JSONObject

object HomeParser {
    fun parseWidgets(json: String): List<HomeWidget> {
        // Invalid JSON text, or text whose root is not an object, is caught here and gives an
        // empty list.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val widgets = findWidgets(root) ?: return emptyList()
        return buildList(widgets.length()) {
            for (i in 0 until widgets.length()) {
                // Entries that are not objects are skipped, so the result can be shorter than the
                // array.
                val obj = widgets.optJSONObject(i) ?: continue
                // A missing type becomes an empty string, not null.
                val type = optStringAny(obj, "type").orEmpty()
                val title = optStringAny(obj, "title")
                val text = optStringAny(obj, "text")
                // Server s_params are kept as the raw JSON string.
                val sParams = obj.optJSONObject("s_params")?.toString()
                add(HomeWidget(type = type, title = title, text = text, data = parseItems(obj.optJSONArray("data")), sParams = sParams))
            }
        }
    }

    /**
     * Checks the top level first, then the data, result and home wrappers; the first one holding a
     * home_widgets array wins.
     */
    private fun findWidgets(root: JSONObject): JSONArray? =
        root.optJSONArray("home_widgets")
            ?: root.optJSONObject("data")?.optJSONArray("home_widgets")
            ?: root.optJSONObject("result")?.optJSONArray("home_widgets")
            ?: root.optJSONObject("home")?.optJSONArray("home_widgets")

    private fun parseItems(arr: JSONArray?): List<HomeItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                add(parseItem(obj))
            }
        }
    }

    /**
     * contentType takes the first non-blank value of post_type, content_type, media_type and type.
     * In genre, Latin or Arabic commas with any spacing become "، ", so "Drama ,Action" gives
     * "Drama، Action".
     */
    private fun parseItem(obj: JSONObject): HomeItem = HomeItem(
        postId = firstLongAny(obj, "postID", "postId", "post_id", "id", "ID"),
        title = optStringAny(obj, "title"),
        faName = optStringAny(obj, "fa_name"),
        contentType = optStringAny(obj, "post_type")
            ?: optStringAny(obj, "content_type")
            ?: optStringAny(obj, "media_type")
            ?: optStringAny(obj, "type"),
        release = optStringAny(obj, "release"),
        thumbnail = optStringAny(obj, "thumbnail"),
        bg = optStringAny(obj, "bg"),
        wallpaper = optStringAny(obj, "wallpaper"),
        genre = optStringAny(obj, "genre")
            ?.replace(Regex("""\s*[,،]\s*"""), "، ")?.trim(),
        season = optStringAny(obj, "season"),
        part = optStringAny(obj, "part"),
        imdbRate = optStringAny(obj, "imdb_rate"),
        faPlot = optStringAny(obj, "fa_plot"),
        likedCount = optStringAny(obj, "likedCount"),
        vote = optStringAny(obj, "vote"),
        notif1 = optStringAny(obj, "notif_1"),
        notif2 = optStringAny(obj, "notif_2"),
        country = optStringAny(obj, "country"),
        stars = optStringAny(obj, "stars"),
        language = optStringAny(obj, "language"),
        director = optStringAny(obj, "director")
    )

    /**
     * Non-string values are stringified, so the number 7.5 becomes "7.5". The result is trimmed,
     * and a blank result becomes null.
     */
    private fun optStringAny(obj: JSONObject, key: String): String? {
        val v = obj.opt(key)?.takeIf { it != JSONObject.NULL } ?: return null
        val s = if (v is String) v else v.toString()
        return s.trim().ifEmpty { null }
    }

    /**
     * Numbers are truncated, so 12.9 gives 12. Strings must be an exact integer, so "12.0" or " 5"
     * give null.
     */
    private fun optLongAny(obj: JSONObject, key: String): Long? {
        val v = obj.opt(key)?.takeIf { it != JSONObject.NULL } ?: return null
        return when (v) {
            is Number -> v.toLong()
            is String -> v.toLongOrNull()
            else -> v.toString().toLongOrNull()
        }
    }

    /**
     * A key that is present but cannot be parsed falls through to the next key, so
     * {"postID":"x","id":5} gives 5.
     */
    private fun firstLongAny(obj: JSONObject, vararg keys: String): Long? {
        for (k in keys) optLongAny(obj, k)?.let { return it }
        return null
    }
}
