/*
 * Parses the seed JSON given to the grid screen into a QuerySeed. Blank text or text that is not a
 * JSON object gives null. A missing title gets a fixed fallback, a blank initialOrder becomes
 * null, and a missing base gives empty params. Arrays keep only their non-blank strings, and JSON
 * null is stored as a null value.
 */
package com.daldeno.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject

object QuerySeedParser {
    fun fromJson(json: String?): QuerySeed? {
        if (json.isNullOrBlank()) return null
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val title = root.optString("title", "نتایج")
        val initialOrder = root.opt("initialOrder")?.toString()?.trim()?.takeIf { it.isNotBlank() }
        val baseObj = root.optJSONObject("base") ?: JSONObject()
        val params = mutableMapOf<String, Any?>()
        val keys = baseObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            when (val value = baseObj.opt(key)) {
                is JSONArray -> {
                    val list = mutableListOf<String>()
                    for (i in 0 until value.length()) {
                        val item = value.optString(i, "")
                        if (item.isNotBlank()) list.add(item)
                    }
                    params[key] = list
                }

                JSONObject.NULL -> params[key] = null
                else -> params[key] = value
            }
        }
        return QuerySeed(
            title = title,
            base = QueryBase(params),
            initialOrder = initialOrder
        )
    }
}
