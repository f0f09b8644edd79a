package com.daldeno.nativescreen.account

/** One account notice; only those whose status is on are shown. */
data class NotifItem(
    val status: Boolean,
    val value: String?,
)
