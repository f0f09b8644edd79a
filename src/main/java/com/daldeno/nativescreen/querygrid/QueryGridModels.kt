/*
 * Converts a QuerySeed to and from JSON. toJsonString writes the title, a non-blank initialOrder
 * and the base params under "base", which is the shape QuerySeedParser.fromJson reads back.
 * querySeedFromParamsJson reads a flat params object instead, which holds no title or order, so
 * the caller supplies the title.
 */
package com.daldeno.nativescreen.querygrid

import org.json.JSONArray
import org.json.JSONObject

fun QuerySeed.toJsonString(): String {
    val root = JSONObject().apply {
        put("title", title)
        if (!initialOrder.isNullOrBlank()) {
            put("initialOrder", initialOrder)
        }
        put("base", JSONObject().apply {
            // Lists become JSON arrays and Kotlin null becomes JSON null, so a null param keeps
            // its key instead of being dropped by put.
            base.params.forEach { (key, value) ->
                when (value) {
                    is List<*> -> put(
                        key,
                        JSONArray().apply { value.forEach { put(it) } }
                    )

                    null -> put(key, JSONObject.NULL)
                    else -> put(key, value)
                }
            }
        })
    }
    return root.toString()
}

/**
 * Blank or invalid text gives null. Arrays keep only non-blank strings, so ["a", "", " "] becomes
 * ["a"], and JSON null becomes a null value.
 */
fun querySeedFromParamsJson(title: String, paramsJson: String?): QuerySeed? {
    if (paramsJson.isNullOrBlank()) return null
    val obj = runCatching { JSONObject(paramsJson) }.getOrNull() ?: return null
    val params = mutableMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = obj.opt(key)
        when (value) {
            is JSONArray -> {
                val list = mutableListOf<String>()
                for (i in 0 until value.length()) {
                    val s = value.optString(i, "")
                    if (s.isNotBlank()) {
                        list.add(s)
                    }
                }
                params[key] = list
            }

            JSONObject.NULL -> params[key] = null
            else -> params[key] = value
        }
    }
    return QuerySeed(title, base = QueryBase(params), initialOrder = null)
}
