/*
 * Stand-in for the API's title search (stubs/api, part of ApiStub): GET /api/search finds the
 * catalogue's titles whose Persian (fa_name) or Latin (title) name holds the search text s, newest
 * first, and answers one page of them (page, per_page) in the form the app's lists read.
 */
package stubs.api

import org.json.JSONArray
import org.json.JSONObject

internal fun ApiStub.searchRoutes() {
    route("GET", "/api/search") { call ->
        val text = call.query["s"].orEmpty().trim()
        val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = call.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 36
        val found = if (text.isEmpty()) emptyList() else titles.filter { t ->
            t.optString("fa_name").contains(text, ignoreCase = true) || t.optString("title").contains(text, ignoreCase = true)
        }
        val pageItems = sort(found, "newest").drop((page - 1) * perPage).take(perPage)
        Reply.json(JSONObject().put("data", JSONArray(pageItems.map(::item))))
    }
}
