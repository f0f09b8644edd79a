/*
 * Persists a login session in private shared preferences and returns it only while it is complete
 * and unexpired. `load` erases an expired session before returning null, so callers see null alike
 * for missing, partial or stale data.
 */
package com.daldeno

import android.content.Context

object SessionStore {

    private const val PREFS = "filmkio_session"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_SESSION = "session_token"
    private const val KEY_EXPIRES = "expires"

    fun load(ctx: Context): Session? {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uid = sp.getLong(KEY_USER_ID, 0L)
        val token = sp.getString(KEY_SESSION, null)
        // A user id of zero or below, or a missing or blank token, counts as no session, and the
        // expiry is not checked in that case.
        if (uid <= 0L || token.isNullOrBlank()) return null
        val expires = sp.getString(KEY_EXPIRES, null)
        if (SessionExpiry.isExpired(expires, System.currentTimeMillis())) {
            clear(ctx)
            return null
        }
        return Session(uid, token, expires)
    }

    fun save(ctx: Context, session: Session) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_USER_ID, session.userId)
            .putString(KEY_SESSION, session.sessionToken)
            .putString(KEY_EXPIRES, session.expires)
            .apply()
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_USER_ID)
            .remove(KEY_SESSION)
            .remove(KEY_EXPIRES)
            .apply()
    }
}
