package com.daldeno

/** What the running app shares between its screens: the API base, the home data and the session. */
object AppState {
    @Volatile var apiBase: String? = null
    @Volatile var homeJson: String? = null
    @Volatile var session: Session? = null
}
