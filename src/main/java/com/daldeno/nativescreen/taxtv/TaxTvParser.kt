/*
 * Turns a JSON text into a TaxTvResponse of five optional sections, each read from an object
 * holding a title and an items array. Input that is null, blank, unparseable or not a JSON object
 * yields null. Items without a usable id are dropped, and string fields are trimmed, with blank
 * values becoming null.
 */
package com.daldeno.nativescreen.taxtv

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object TaxTvParser {
    fun parse(json: String?): TaxTvResponse? {
        if (json.isNullOrBlank()) return null
        val parsed = try {
            JSONTokener(json).nextValue()
        } catch (e: Throwable) {
            return null
        }

        // A top-level array or scalar gives null here rather than an empty response.
        val root = parsed as? JSONObject ?: return null

        fun section(key: String): TaxTvSection? {
            val obj = root.optJSONObject(key) ?: return null
            val title = obj.optString("title", "").trim()
            val items = parseItems(obj.optJSONArray("items"))
            // A titled section with no items is kept; only one that is blank on both counts
            // becomes null.
            return if (title.isBlank() && items.isEmpty()) null else TaxTvSection(title, items)
        }

        return TaxTvResponse(
            category = section("category"),
            genre = section("genre"),
            genreSeries = section("genreseries"),
            country = section("country"),
            language = section("language")
        )
    }

    private fun parseItems(arr: JSONArray?): List<TaxTvItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = ArrayList<TaxTvItem>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects, such as numbers or nulls, are skipped.
            val o = arr.optJSONObject(i) ?: continue
            // The id may arrive under any of these keys, as a number or a string; JSON null
            // counts as missing.
            val termId = listOf("term_id", "termId", "id").firstNotNullOfOrNull { k -> o.opt(k).takeUnless { o.isNull(k) } }?.let {
                // Example: 42 and 42.9 both become "42", and " 7 " becomes "7".
                when (it) {
                    is Number -> it.toLong().toString()
                    is String -> it.trim()
                    else -> it.toString().trim()
                }
            }.orEmpty()
            if (termId.isBlank()) continue

            // A JSON null count arrives as JSONObject.NULL, whose text "null" fails toIntOrNull,
            // so it also ends up null; 3.8 truncates to 3.
            val count = when (val v = o.opt("count")) {
                null -> null
                is Number -> v.toInt()
                is String -> v.toIntOrNull()
                else -> v.toString().toIntOrNull()
            }

            out.add(
                TaxTvItem(
                    termId = termId,
                    taxonomy = optStringOrNull(o, "taxonomy"),
                    slug = optStringOrNull(o, "slug"),
                    name = optStringOrNull(o, "name"),
                    count = count,
                    image = optStringOrNull(o, "image")
                )
            )
        }
        return out
    }

    private fun optStringOrNull(o: JSONObject, key: String): String? {
        // Non-string values keep their text form, so a numeric slug 12 becomes "12".
        val v = o.opt(key) ?: return null
        return when (v) {
            JSONObject.NULL -> null
            else -> v.toString().trim().takeIf { it.isNotBlank() }
        }
    }
}
