/*
 * Turns JSON response text into SingleData and into lists of CommentItem, tolerating varying key
 * names and value types. parseSingle unwraps an optional "result" or "data" object, then fills
 * each field by trying alternative keys in order through firstNonBlank and converting raw values
 * with the opt*Any helpers. Director names are split out of text into CastItem entries and placed
 * ahead of the cast list. parseComments accepts a bare array or an object wrapping one and walks
 * nested replies recursively. Top-level JSON that cannot be parsed yields null or an empty list.
 */
package com.daldeno.nativescreen.single

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object SingleParser {
    /**
     * Keeps the first item for each id and drops items with blank ids, preserving order; nested
     * childs lists are not deduplicated.
     */
    fun uniqueComments(list: List<CommentItem>): List<CommentItem> {
        val seen = HashSet<String>()
        return list.filter { item ->
            item.commentId.isNotBlank() && seen.add(item.commentId)
        }
    }

    fun parseSingle(json: String): SingleData? {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // Falls back to the root object itself when neither wrapper key holds an object.
        val result = root.optJSONObject("result") ?: root.optJSONObject("data") ?: root
        // optLongAny returns null for a missing or non-numeric value, so a bad "postID" still lets
        // "postId" be tried; 0 when neither parses.
        val id = optLongAny(result, "postID") ?: optLongAny(result, "postId") ?: 0L

        val directorRaw = optArrayText(result.opt("director"))
        // directorRaw may be an array already joined by optArrayText with the Arabic comma, which
        // parseDirectorItems splits apart again.
        val directorItems = parseDirectorItems(directorRaw)
        val castItems = directorItems + parseCast(result.optJSONArray("cast"))

        val related = parseRelated(result.optJSONArray("related"))
        val imdbVote = firstNonBlank(optStringAny(result, "imdb_vote"), optStringAny(result, "vote"))

        val liked = optIntAny(result, "likedCount")
        val disliked = optIntAny(result, "dislikedCount")
        // Uses a positive totalVote, otherwise a positive like-plus-dislike sum, otherwise 0.
        // Example: totalVote 0, likedCount 7, dislikedCount 3 gives 10.
        val total =
            optIntAny(result, "totalVote").takeIf { it > 0 } ?: (liked + disliked).takeIf { it > 0 }
            ?: 0

        // The same "season" value can feed both season and seasonName. For "season": "2", season
        // is 2 and seasonName skips it because it is all digits; for "Season 2", parseIntLoose
        // strips the letters to give 2, and seasonName is "Season 2" if no earlier label key was
        // set. saveIntervalSec takes the string form, so a number like 30.5 gives null.
        // subscriberStatus and playonline are passed on as raw JSON values.
        return SingleData(
            postId = id,
            title = firstNonBlank(
                optStringAny(result, "title"),
                optStringAny(result, "ctitle"),
                optStringAny(result, "postTitle")
            ),
            faName = firstNonBlank(optStringAny(result, "fa_name"), optStringAny(result, "faName")),
            playerTitle = optStringAny(result, "PlayerTitle"),
            postTitle = optStringAny(result, "postTitle"),
            type = optStringAny(result, "type"),
            season = parseIntLoose(
                firstNonBlank(
                    optStringAny(result, "season"),
                    optStringAny(result, "Season"),
                    optStringAny(result, "season_number"),
                    optStringAny(result, "series_season"),
                    optStringAny(result, "last_season")
                )
            ),
            seasonName = firstSeasonLabelNonNumeric(
                optStringAny(result, "seasonName"),
                optStringAny(result, "season_name"),
                optStringAny(result, "nameSeason"),
                optStringAny(result, "name_season"),
                optStringAny(result, "seasonTitle"),
                optStringAny(result, "season_title"),
                optStringAny(result, "season")
            ),
            part = parseIntLoose(
                firstNonBlank(
                    optStringAny(result, "part"),
                    optStringAny(result, "Part"),
                    optStringAny(result, "episode"),
                    optStringAny(result, "episode_number"),
                    optStringAny(result, "last_part"),
                    optStringAny(result, "last_episode")
                )
            ),
            saveIntervalSec = optStringAny(result, "save_interval_sec")?.toIntOrNull(),
            wallpaper = optStringAny(result, "wallpaper"),
            thumbnail = optStringAny(result, "thumbnail"),
            release = optStringAny(result, "release"),
            time = optStringAny(result, "time"),
            status = firstNonBlank(
                optStringAny(result, "status"),
                optStringAny(result, "Status"),
                optStringAny(result, "series_status"),
                optStringAny(result, "broadcast_status"),
                optStringAny(result, "state")
            ),
            network = firstNonBlank(
                optArrayText(result.opt("network")),
                optArrayText(result.opt("networks")),
                optArrayText(result.opt("channel")),
                optArrayText(result.opt("channels")),
                optArrayText(result.opt("broadcast_network"))
            ),
            genre = optArrayText(result.opt("genre")),
            country = optArrayText(result.opt("country")),
            director = directorRaw,
            writer = optArrayText(result.opt("writer")),
            stars = optArrayText(result.opt("stars")),
            language = optArrayText(result.opt("language")),
            parentalGuide = optArrayText(result.opt("parentalguide")),
            imdbRate = firstNonBlank(
                optStringAny(result, "imdb_rate"),
                optStringAny(result, "imdbRate")
            ),
            imdbVote = imdbVote,
            criticsRate = optStringAny(result, "critics_rate"),
            likedCount = liked,
            dislikedCount = disliked,
            totalVote = total,
            satisfaction = optIntAny(result, "satisfaction"),
            faPlot = optStringAny(result, "fa_plot"),
            notif1 = optStringAny(result, "notif_1"),
            notif2 = optStringAny(result, "notif_2"),
            trailerUrl = optStringAny(result, "trailer_url"),
            cast = castItems,
            related = related,
            watchlist = optBoolAny(result, "Watchlist"),
            subscriberStatus = result.opt("subscriberStatus"),
            playonline = result.opt("playonline")
        )
    }

    /**
     * nextValue allows the top level to be an array or an object; for an object "data" is tried
     * before "comments", and a top-level string or number gives an empty list.
     */
    fun parseComments(json: String): List<CommentItem> {
        val tokener = JSONTokener(json)
        val value = runCatching { tokener.nextValue() }.getOrNull() ?: return emptyList()
        val array = when (value) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("data") ?: value.optJSONArray("comments")
            else -> null
        } ?: return emptyList()

        return parseCommentArray(array)
    }

    /**
     * Entries that are not objects are skipped.
     */
    private fun parseCast(arr: JSONArray?): List<CastItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<CastItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out.add(
                CastItem(
                    name = optStringAny(obj, "name"),
                    role = optStringAny(obj, "role"),
                    photo = optStringAny(obj, "photo")
                )
            )
        }
        return out
    }

    /**
     * Splits on ASCII and Arabic commas, trims, and drops empties and repeats. Example: "A, B،A"
     * gives A and B, each with the fixed director role label and no photo.
     */
    private fun parseDirectorItems(raw: String?): List<CastItem> {
        val source = raw?.trim().orEmpty()
        if (source.isEmpty()) return emptyList()

        val names = source.split(",", "،")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

        if (names.isEmpty()) return emptyList()
        return names.map { name ->
            CastItem(
                name = name,
                role = "کارگردان",
                photo = null
            )
        }
    }

    /**
     * Entries that are not objects are skipped; a missing or non-numeric id becomes 0.
     */
    private fun parseRelated(arr: JSONArray?): List<RelatedItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<RelatedItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out.add(
                RelatedItem(
                    postId = optLongAny(obj, "postID") ?: optLongAny(obj, "postId") ?: 0L,
                    title = optStringAny(obj, "title"),
                    thumbnail = optStringAny(obj, "thumbnail"),
                    release = optStringAny(obj, "release"),
                    imdbRate = optStringAny(obj, "imdb_rate")
                )
            )
        }
        return out
    }

    /**
     * Recurses into "childs", using an empty array when it is missing, so nesting depth follows
     * the input. Numeric ids become strings through toString, and an entry whose id is absent or
     * blank is dropped along with its replies.
     */
    private fun parseCommentArray(arr: JSONArray): List<CommentItem> {
        val out = ArrayList<CommentItem>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val commentId =
                obj.opt("commentID")?.toString()
                    ?: obj.opt("comment_id")?.toString()
                    ?: ""
            if (commentId.isBlank()) continue
            out.add(
                CommentItem(
                    commentId = commentId,
                    author = optStringAny(obj, "comment_author"),
                    date = optStringAny(obj, "comment_date"),
                    text = optStringAny(obj, "comment_text"),
                    likedCount = optIntAny(obj, "likedCount"),
                    dislikedCount = optIntAny(obj, "dislikedCount"),
                    spoil = optBoolAny(obj, "spoil"),
                    userId = optStringAny(obj, "user_id"),
                    countChild = optIntAny(obj, "count_child"),
                    childs = parseCommentArray(obj.optJSONArray("childs") ?: JSONArray())
                )
            )
        }
        return out
    }

    /**
     * A JSON null is treated like a missing key; booleans become "1" or "0", and nested objects or
     * arrays become their JSON text.
     */
    private fun optStringAny(obj: JSONObject, key: String): String? {
        val value = obj.opt(key)
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is String -> value
            is Number -> value.toString()
            is Boolean -> if (value) "1" else "0"
            else -> value.toString()
        }
    }

    /**
     * A missing key and an unparseable value both give 0. A numeric 4.7 is truncated to 4, but the
     * string "4.7" gives 0 because toIntOrNull accepts only whole numbers.
     */
    private fun optIntAny(obj: JSONObject, key: String): Int {
        val value = obj.opt(key)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: 0
            is Boolean -> if (value) 1 else 0
            else -> 0
        }
    }

    private fun optLongAny(obj: JSONObject, key: String): Long? {
        val value = obj.opt(key)
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            is Boolean -> if (value) 1L else 0L
            else -> null
        }
    }

    /**
     * Strings count as true only for "1", or for "true", "active" or "vip" in any case; anything
     * else, including a missing key, is false.
     */
    private fun optBoolAny(obj: JSONObject, key: String): Boolean {
        val value = obj.opt(key)
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals(
                "true",
                ignoreCase = true
            ) || value.equals("active", ignoreCase = true) || value.equals(
                "vip",
                ignoreCase = true
            )

            else -> false
        }
    }

    /**
     * Only non-blank string entries of an array are kept, so numbers inside arrays are dropped; an
     * array left empty gives null, and the rest are joined with an Arabic comma and a space.
     */
    private fun optArrayText(value: Any?): String? {
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is JSONArray -> {
                val out = ArrayList<String>()
                for (i in 0 until value.length()) {
                    val item = value.opt(i)
                    if (item is String && item.isNotBlank()) out.add(item)
                }
                out.takeIf { it.isNotEmpty() }?.joinToString("، ")
            }

            is String -> value
            else -> value.toString()
        }
    }

    /**
     * Returns the value as it is, without trimming.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        for (value in values) {
            if (!value.isNullOrBlank()) return value
        }
        return null
    }

    private fun parseIntLoose(raw: String?): Int? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        // Falls back to keeping only the ASCII digits, so "S03" gives 3 and "1-2" gives 12; digit
        // runs too long for an Int give null.
        return text.toIntOrNull() ?: text.replace(Regex("[^0-9]"), "").toIntOrNull()
    }

    /**
     * \p{N} matches numerals of any script, so Persian or Arabic-Indic digits also count as
     * numeric-only and are skipped; the first other label is returned trimmed.
     */
    private fun firstSeasonLabelNonNumeric(vararg values: String?): String? {
        for (value in values) {
            val trimmed = value?.trim().orEmpty()
            if (trimmed.isBlank()) continue
            val noSpaces = trimmed.replace(Regex("\\s"), "")
            val looksNumericOnly = noSpaces.matches(Regex("^[\\p{N}]+$"))
            if (!looksNumericOnly) return trimmed
        }
        return null
    }
}
