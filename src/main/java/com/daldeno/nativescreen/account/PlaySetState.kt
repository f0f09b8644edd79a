package com.daldeno.nativescreen.account

/** The user's play settings, each one of AccountPlayset's values. */
data class PlaySetState(
    val quality: Int,
    val sizeSubtitle: String,
    val colorSubtitle: String,
    val bgSubtitle: String,
)
