/*
 * Pairs a user id with a session token and an optional unparsed expiry.
 */
package com.daldeno

data class Session(
    val userId: Long,
    val sessionToken: String,
    val expires: String? = null,
)
