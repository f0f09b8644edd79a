/*
 * Stand-in (stubs/api) for the account endpoints of the app's API server: sign-in over catalogue.json's
 * users, easy login by a code that a phone confirms (POST /api/easyLoginConfirm stands in for the
 * phone), the user's data with the catalogue's notices, play settings and logout. Sessions live in
 * ApiStub.sessions, codes and settings in memory. Billing is not rebuilt: no user is a subscriber.
 */
package stubs.api

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** An easy-login code: confirmed when a phone has named its user, expired after [expiresAt] (epoch ms). */
class EasyLogin(@Volatile var expiresAt: Long, @Volatile var userId: Long? = null)

internal fun ApiStub.accountRoutes() {
    val users = catalogue.getJSONArray("users").objects()
    val settingKeys = listOf("quality", "size_subtitle", "color_subtitle", "bg_subtitle")

    fun userOf(body: JSONObject): JSONObject {
        val name = body.optString("username").trim()
        val password = body.optString("password")
        if (name.isEmpty() || password.isEmpty()) throw HttpError(400, "نام کاربری و رمز عبور را وارد کنید")
        return users.firstOrNull { it.getString("username").equals(name, true) && it.getString("password") == password }
            ?: throw HttpError(401, "نام کاربری یا رمز عبور اشتباه است")
    }

    /** A new session for the user, valid thirty days. */
    fun open(userId: Long): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = userId
        return JSONObject().put("ok", true).put("user_id", userId).put("session", token)
            .put("expires", System.currentTimeMillis() / 1000 + 30L * 24 * 3600)
    }

    route("POST", "/api/login") { call -> Reply.json(open(userOf(call.json()).getLong("id"))) }

    route("POST", "/api/easyLoginStart") {
        val code = generateSequence { (100000..999999).random().toString() }.first { !easyLogins.containsKey(it) }
        easyLogins[code] = EasyLogin(System.currentTimeMillis() + 120_000L)
        Reply.json(JSONObject().put("ok", true).put("code", code).put("url", "$apiBase/easyLoginConfirm?code=$code").put("expires_in", 120))
    }

    route("GET", "/api/easyLoginCheck") { call ->
        val code = call.query["code"].orEmpty()
        val entry = easyLogins[code] ?: throw HttpError(404, "کد ورود یافت نشد")
        val userId = entry.userId
        when {
            userId != null -> {
                easyLogins.remove(code)
                Reply.json(open(userId).put("status", "confirmed"))
            }
            System.currentTimeMillis() >= entry.expiresAt -> {
                easyLogins.remove(code)
                Reply.json(JSONObject().put("ok", false).put("status", "expired").put("message", "کد ورود منقضی شد؛ کد تازه بگیرید"))
            }
            else -> Reply.json(JSONObject().put("ok", true).put("status", "pending"))
        }
    }

    // The phone's side: it confirms a code it has scanned for the user it is signed in as.
    route("POST", "/api/easyLoginConfirm") { call ->
        val body = call.json()
        val entry = easyLogins[call.query["code"] ?: body.optString("code")] ?: throw HttpError(404, "کد ورود یافت نشد")
        if (System.currentTimeMillis() >= entry.expiresAt) throw HttpError(410, "کد ورود منقضی شد")
        entry.userId = userOf(body).getLong("id")
        Reply.json(JSONObject().put("ok", true))
    }

    route("GET", "/api/userData") { call ->
        val user = requireUser(call)
        val notices = JSONArray(catalogue.getJSONArray("notices").objects().map {
            JSONObject().put("status", true).put("value", it.getString("title") + "\n" + it.getString("text"))
        })
        Reply.json(JSONObject().put("ok", true).put("data", JSONObject()
            .put("user_id", user.getLong("id"))
            .put("username", user.getString("username"))
            .put("display_name", user.optString("display_name"))
            .put("email", user.optString("email"))
            .put("subscriberStatus", user.getLong("id") in paidUsers)
            .put("notif", notices)))
    }

    route("GET", "/api/playSettings") { call ->
        val userId = requireUser(call).getLong("id")
        Reply.json(JSONObject().put("ok", true).put("data", playSettings[userId] ?: JSONObject()))
    }

    route("POST", "/api/savePlaySettings") { call ->
        val userId = requireUser(call).getLong("id")
        val body = call.json()
        val unknown = body.keys().asSequence().firstOrNull { it !in settingKeys }
        if (unknown != null || body.length() == 0) throw HttpError(400, "تنظیمات نامعتبر است")
        val saved = playSettings.compute(userId) { _, old ->
            JSONObject(old?.toString() ?: "{}").also { next -> body.keys().forEach { next.put(it, body.get(it).toString()) } }
        }!!
        Reply.json(JSONObject().put("ok", true).put("data", saved))
    }

    route("POST", "/api/logout") { call ->
        requireUser(call)
        sessions.remove(call.header("x-fk-session"))
        Reply.json(JSONObject().put("ok", true))
    }
}
