/*
 * Stand-in endpoints of the title page (part of the API stand-in, stubs/api): GET /single gives a
 * title with its cast, related titles, votes and the user's watchlist flag, GET /comments its
 * comments, POST /likePost keeps each user's like or dislike, and POST /toggleWatchlist puts a
 * title in the user's watchlist or takes it out (the list GET /watchlist reads).
 */
package stubs.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

internal fun ApiStub.singleRoutes() {
    route("GET", "/api/single") { call ->
        val t = titleOf(call.query["postID"])
        val id = t.getLong("id")
        val userId = sessionUser(call)?.getLong("id")
        val out = item(t).put("type", t.optString("post_type")).put("time", t.optString("duration") + " دقیقه")
            .put("cast", JSONArray(names(t.optString("stars")).map { name ->
                JSONObject().put("name", name).put("role", "بازیگر").put("photo", "$root/img/cast-${name.hashCode()}.png")
            }))
            .put("related", JSONArray(related(t).map(::item)))
            .put("Watchlist", userId != null && watchlists[userId]?.contains(id) == true)
            .put("trailer_url", "$root/media/trailer-$id.wav")
            .put("subscriberStatus", userId != null && userId in paidUsers)
        putVotes(out, id, t)
        t.optJSONArray("seasons")?.let { seasons ->
            // Each episode the user has seen is marked, from their history.
            val seen = userId?.let { history[it] }.orEmpty().filter { it.optLong("postID") == id }
            val marked = JSONArray(seasons.toString()).apply {
                objects().forEach { s ->
                    s.getJSONArray("episodes").objects().forEach { e ->
                        if (seen.any { it.optInt("season") == s.getInt("season") && it.optInt("part") == e.getInt("part") }) e.put("seen", true)
                    }
                }
            }
            out.put("seasonName", seasons.objects().last().optString("name")).put("playonline", marked)
        }
        Reply.json(JSONObject().put("result", out))
    }
    route("GET", "/api/comments") { call ->
        val comments = titleOf(call.query["postID"]).optJSONArray("comments")?.objects().orEmpty()
        Reply.json(JSONObject().put("data", JSONArray(comments.map(::comment))))
    }
    route("POST", "/api/likePost") { call ->
        val (userId, t) = userAndTitle(call)
        val id = t.getLong("id")
        val vote = if (call.json().optString("type") == "dislike") -1 else 1
        val mine = votes.getOrPut(userId) { ConcurrentHashMap() }
        // The same vote again takes it back; the other one replaces it.
        val message = if (mine[id] == vote) {
            mine.remove(id)
            "رأی شما برداشته شد"
        } else {
            mine[id] = vote
            if (vote > 0) "این عنوان را پسندیدید" else "این عنوان را نپسندیدید"
        }
        Reply.json(putVotes(JSONObject().put("ok", true).put("message", message), id, t))
    }
    route("POST", "/api/toggleWatchlist") { call ->
        val (userId, t) = userAndTitle(call)
        val id = t.getLong("id")
        val list = watchlists.getOrPut(userId) { CopyOnWriteArrayList() }
        val added = !list.remove(id)
        if (added) list.add(0, id)
        val message = if (added) "به لیست تماشا اضافه شد" else "از لیست تماشا حذف شد"
        Reply.json(JSONObject().put("ok", true).put("Watchlist", added).put("message", message))
    }
}

internal fun ApiStub.titleOf(postId: String?): JSONObject =
    title(postId?.toLongOrNull() ?: 0L) ?: throw HttpError(404, "عنوان یافت نشد")

/** The session's user, who must be the body's userID, and the body's title. */
private fun ApiStub.userAndTitle(call: Call): Pair<Long, JSONObject> {
    val userId = requireUser(call).getLong("id")
    val body = call.json()
    if (body.optLong("userID") != userId) throw HttpError(403, "کاربر با نشست یکی نیست")
    return userId to titleOf(body.optString("postID"))
}

/** The catalogue's counts plus the users' votes, their total and the share of likes in percent. */
private fun ApiStub.putVotes(out: JSONObject, id: Long, t: JSONObject): JSONObject {
    val cast = votes.values.mapNotNull { it[id] }
    val liked = t.optInt("likedCount") + cast.count { it > 0 }
    val disliked = t.optInt("dislikedCount") + cast.count { it < 0 }
    val total = liked + disliked
    return out.put("likedCount", liked).put("dislikedCount", disliked).put("totalVote", total)
        .put("satisfaction", if (total > 0) liked * 100 / total else 0)
}

/** Other titles that share a genre with this one, best rated first. */
private fun ApiStub.related(t: JSONObject): List<JSONObject> {
    val genres = names(t.optString("genre")).toSet()
    return sort(titles.filter { it !== t && names(it.optString("genre")).any(genres::contains) }, "imdb").take(8)
}

private fun names(field: String): List<String> = field.split(',', '،').map { it.trim() }.filter { it.isNotEmpty() }

private fun comment(c: JSONObject): JSONObject = JSONObject()
    .put("commentID", c.getLong("id"))
    .put("comment_author", c.optString("author"))
    .put("comment_date", c.optString("date"))
    .put("comment_text", c.optString("text"))
    .put("likedCount", c.optInt("likedCount"))
    .put("dislikedCount", c.optInt("dislikedCount"))
    .put("spoil", c.optBoolean("spoil"))
    .put("count_child", c.optJSONArray("childs")?.length() ?: 0)
    .put("childs", JSONArray(c.optJSONArray("childs")?.objects().orEmpty().map(::comment)))
