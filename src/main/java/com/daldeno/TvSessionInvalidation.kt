package com.daldeno

import android.content.Context

/** Signs the viewer out when the server answers an account request with an invalid session. */
object TvSessionInvalidation {
    @Volatile private var app: Context? = null

    fun initialize(ctx: Context) {
        app = ctx.applicationContext
    }

    fun onAccountResponse(code: Int, body: String?, session: Session) {
        if (code != 401 && code != 403) return
        val ctx = app ?: return
        // Only the session the request was made with is dropped; a newer login stays.
        if (AppState.session == session) AppState.session = null
        if (SessionStore.load(ctx) == session) SessionStore.clear(ctx)
    }
}
