/*
 * Stand-in endpoints of the player (part of the API stand-in, stubs/api): GET /playOnline gives the
 * sources (qualities, dubbed or not) and subtitles of a title, an episode of a series or the
 * user's last seen episode, with the position the user left it at; only a user in paidUsers is a
 * subscriber and gets them. POST /addToOnline saves the position into the user's history (the
 * list GET /onlinelist reads). GET /media/<name>.wav and .vtt are generated here: a minute of
 * tone and a one-line subtitle, the media every source and subtitle names.
 */
package stubs.api

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

private val nextObjectId = AtomicLong(1000)

internal fun ApiStub.playerRoutes() {
    route("GET", "/media") { call ->
        val name = call.path.substringAfterLast('/')
        if (name.endsWith(".vtt")) {
            val title = title(name.removeSuffix(".vtt").substringAfter("sub-").toLongOrNull() ?: 0)?.optString("fa_name").orEmpty()
            Reply(200, "WEBVTT\n\n00:00.000 --> 00:03.000\n$title\n".toByteArray(), "text/vtt")
        } else {
            Reply(200, wav(name.hashCode()), "audio/wav")
        }
    }
    route("GET", "/api/playOnline") { call ->
        val t = titleOf(call.query["postID"])
        val id = t.getLong("id")
        val userId = sessionUser(call)?.getLong("id")
        if (userId == null || userId !in paidUsers) {
            return@route Reply.json(JSONObject().put("ok", false).put("subscriberStatus", false)
                .put("message", "برای تماشای این عنوان اشتراک فعال لازم است"))
        }
        val seen = history[userId].orEmpty().filter { it.optLong("postID") == id }
        var season = call.query["season"]?.toIntOrNull() ?: 0
        var part = call.query["part"]?.toIntOrNull() ?: 0
        val seasons = t.optJSONArray("seasons")?.objects()
        if (seasons != null) {
            // Without a season and part the series goes on from the episode last seen, or its first.
            if (season < 1 || part < 1) {
                val last = seen.firstOrNull()
                season = last?.optInt("season") ?: seasons.first().getInt("season")
                part = last?.optInt("part") ?: 1
            }
            seasons.firstOrNull { it.getInt("season") == season }?.getJSONArray("episodes")?.objects()
                ?.firstOrNull { it.getInt("part") == part } ?: throw HttpError(404, "این قسمت یافت نشد")
        } else {
            season = 0
            part = 0
        }
        val dubs = if (t.optString("dubbed") == "on") listOf(false, true) else listOf(false)
        val sources = JSONArray()
        dubs.forEach { dubbed ->
            listOf(1080, 720, 480).forEach { q ->
                val name = "$id-s$season-e$part-$q" + if (dubbed) "-dub" else ""
                sources.put(JSONObject().put("url", "$root/media/$name.wav").put("quality", q.toString()).put("dubbed", dubbed))
            }
        }
        val entry = seen.firstOrNull { it.optInt("season") == season && it.optInt("part") == part }
        Reply.json(JSONObject().put("ok", true).put("subscriberStatus", true)
            .put("season", season).put("part", part)
            .put("sources", sources)
            .put("subtitles", JSONArray().put(JSONObject().put("url", "$root/media/sub-$id.vtt").put("label", "فارسی")))
            .put("current_time", entry?.optLong("current_time") ?: 0L))
    }
    route("POST", "/api/addToOnline") { call ->
        val body = call.json()
        val userId = requireUser(call).getLong("id")
        if (body.optString("userID").toLongOrNull() != userId) throw HttpError(403, "کاربر با نشست یکی نیست")
        val t = titleOf(body.optString("postID"))
        val season = body.optInt("season")
        val part = body.optInt("part")
        val list = history.getOrPut(userId) { CopyOnWriteArrayList() }
        val old = list.firstOrNull { it.optLong("postID") == t.getLong("id") && it.optInt("season") == season && it.optInt("part") == part }
        old?.let(list::remove)
        list.add(0, item(t).put("objectID", old?.optLong("objectID") ?: nextObjectId.incrementAndGet())
            .put("season", season).put("part", part)
            .put("current_time", body.optLong("current_time")).put("duration", body.optLong("duration")))
        Reply.json(JSONObject().put("ok", true))
    }
}

/** A minute of 8 kHz mono 16-bit PCM tone, its pitch following [seed]. */
private fun wav(seed: Int): ByteArray {
    val rate = 8000
    val n = rate * 60
    val pitch = 220 + (seed and 0xFF)
    val data = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVE".toByteArray())
    data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    data.put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) data.putShort((Math.sin(i * 2 * Math.PI * pitch / rate) * 6000).toInt().toShort())
    return data.array()
}
