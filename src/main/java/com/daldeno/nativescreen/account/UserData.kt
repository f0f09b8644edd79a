package com.daldeno.nativescreen.account

/** The signed-in user as GET /userData gives it; the dashboard shows it. */
data class UserData(
    val userName: String?,
    val displayName: String?,
    val email: String?,
    val subscriberStatus: Boolean,
    val expaireDate: String?,
    val expaireDayLeft: String?,
    val notifItems: List<NotifItem>,
)
