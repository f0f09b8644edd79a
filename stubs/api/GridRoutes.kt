/*
 * Stand-in endpoints of the categories screen and the query grid (part of the API stand-in,
 * stubs/api): GET /taxTv builds its term rails from the catalogue with counts, GET /query filters,
 * sorts and pages the catalogue by the parameters the app sends.
 */
package stubs.api

import org.json.JSONArray
import org.json.JSONObject

internal fun ApiStub.gridRoutes() {
    route("GET", "/api/taxTv") {
        val categories = catalogue.getJSONArray("categories").objects().map { c ->
            term("category", c.getString("slug"), c.getString("name"), query(ApiStub.flatParams(c.getJSONObject("query")), null).size)
        }
        Reply.json(
            JSONObject()
                .put("category", section("دسته بندی ها", categories))
                .put("genre", section("ژانر فیلم ها", terms("genre", "genre", "post")))
                .put("genreseries", section("ژانر سریال ها", terms("genreseries", "genre", "series")))
                .put("country", section("کشورها", terms("country", "country", null)))
                .put("language", section("زبان ها", terms("language", "language", null)))
        )
    }
    route("GET", "/api/query") { call ->
        Reply.json(JSONObject().put("data", JSONArray(page(call, query(call.query, call.query["order"])).map(::item))))
    }
}

/** The part of [list] that the call's page and per_page parameters name. */
internal fun <T> page(call: Call, list: List<T>): List<T> {
    val page = call.query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val perPage = call.query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    return list.drop((page - 1) * perPage).take(perPage)
}

private fun section(title: String, items: List<JSONObject>) = JSONObject().put("title", title).put("items", JSONArray(items))

/** Each value of a comma-separated field ("درام، جنایی") among titles of a type, most titles first. */
private fun ApiStub.terms(taxonomy: String, field: String, type: String?): List<JSONObject> =
    titles.filter { type == null || it.optString("post_type") == type }
        .flatMap { t -> t.optString(field).split('،', ',').map { it.trim() }.filter { it.isNotEmpty() } }
        .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
        .map { (name, count) -> term(taxonomy, name, name, count) }

private fun ApiStub.term(taxonomy: String, slug: String, name: String, count: Int) = JSONObject()
    .put("term_id", "$taxonomy:$slug".hashCode().toLong() and 0x7FFFFFFF)
    .put("taxonomy", taxonomy)
    .put("slug", slug)
    .put("name", name)
    .put("count", count)
    .put("image", "$root/img/tax-${"$taxonomy-$slug".hashCode()}.png")
