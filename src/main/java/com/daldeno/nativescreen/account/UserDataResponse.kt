package com.daldeno.nativescreen.account

/** The reply of GET /userData: ok and the user, null when it is missing. */
data class UserDataResponse(
    val ok: Boolean,
    val data: UserData?,
)
