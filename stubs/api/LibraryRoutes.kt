/*
 * Stand-in endpoints of the history and watchlist screens (part of the API stand-in, stubs/api):
 * GET /onlinelist and GET /watchlist page the signed-in user's in-memory history and watchlist,
 * POST /removeFromOnline deletes one history entry. Each checks the session against userID.
 */
package stubs.api

import org.json.JSONArray
import org.json.JSONObject

internal fun ApiStub.libraryRoutes() {
    route("GET", "/api/onlinelist") { call ->
        val userId = libraryUser(call, call.query["userID"])
        Reply.json(JSONObject().put("data", JSONArray(page(call, history[userId].orEmpty()))))
    }
    route("POST", "/api/removeFromOnline") { call ->
        val body = call.json()
        val userId = libraryUser(call, body.optString("userID"))
        val entry = history[userId]?.firstOrNull { it.optLong("objectID") == body.optLong("objectID") }
            ?: throw HttpError(404, "این مورد در سابقه تماشا نیست")
        history[userId]?.remove(entry)
        Reply.json(JSONObject().put("ok", true).put("message", "از سابقه تماشا حذف شد"))
    }
    route("GET", "/api/watchlist") { call ->
        val userId = libraryUser(call, call.query["userID"])
        Reply.json(JSONObject().put("data", JSONArray(page(call, watchlists[userId].orEmpty().mapNotNull(::title).map(::item)))))
    }
}

/** The session's user, who must be the one the request names. */
private fun ApiStub.libraryUser(call: Call, userId: String?): Long {
    val id = requireUser(call).getLong("id")
    if (userId?.toLongOrNull() != id) throw HttpError(403, "کاربر با نشست یکی نیست")
    return id
}
