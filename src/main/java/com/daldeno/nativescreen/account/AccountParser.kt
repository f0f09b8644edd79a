package com.daldeno.nativescreen.account

import com.daldeno.Session
import org.json.JSONObject
import org.json.JSONTokener

/** Reads the account replies; a reply that does not parse gives a failed result, never an exception. */
object AccountParser {
    fun parseUser(json: String?): UserDataResponse {
        val root = root(json) ?: return UserDataResponse(false, null)
        val data = root.optJSONObject("data")?.let { d ->
            val notices = d.optJSONArray("notif")
            UserData(
                userName = text(d, "username"),
                displayName = text(d, "display_name"),
                email = text(d, "email"),
                subscriberStatus = flag(d.opt("subscriberStatus")),
                expaireDate = text(d, "expaireDate"),
                expaireDayLeft = text(d, "expaireDayLeft"),
                notifItems = (0 until (notices?.length() ?: 0)).mapNotNull { i ->
                    notices?.optJSONObject(i)?.let { NotifItem(flag(it.opt("status")), text(it, "value")) }
                },
            )
        }
        return UserDataResponse(root.optBoolean("ok"), data)
    }

    /** The session of a sign-in reply (user_id, session, expires); null without a user id or token. */
    fun parseSession(json: String?): Session? {
        val root = root(json) ?: return null
        val userId = root.optLong("user_id")
        val token = text(root, "session") ?: return null
        return if (userId > 0L) Session(userId, token, text(root, "expires")) else null
    }

    fun parseEasyLoginCheck(json: String?): EasyLoginCheckResult {
        val root = root(json) ?: return EasyLoginCheckResult(false, null, null, null)
        return EasyLoginCheckResult(root.optBoolean("ok"), text(root, "message"), text(root, "status"), parseSession(json))
    }

    private fun root(json: String?): JSONObject? =
        runCatching { JSONTokener(json.orEmpty()).nextValue() as? JSONObject }.getOrNull()

    private fun text(obj: JSONObject, key: String): String? =
        obj.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()?.takeIf(String::isNotEmpty)

    /** true, 1 and "1" / "true" are on; anything else is off. */
    fun flag(value: Any?): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toInt() == 1
        else -> value?.toString()?.trim()?.let { it == "1" || it.equals("true", true) } == true
    }
}
