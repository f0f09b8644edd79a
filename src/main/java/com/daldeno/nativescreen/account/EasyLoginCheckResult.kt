/*
 * Holds an easy-login check outcome: success flag, nullable message, status and session.
 */
package com.daldeno.nativescreen.account

import com.daldeno.Session

data class EasyLoginCheckResult(
    val ok: Boolean,
    val message: String?,
    val status: String?,
    val session: Session?,
)
