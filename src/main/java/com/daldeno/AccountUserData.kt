/*
 * Reads the signed /userData response for a base and session through a shared cache. Each success
 * or API error is reported to TvSessionInvalidation before the cache sees it. A body that
 * AccountParser does not mark ok with data is thrown, so it is backed off rather than stored.
 */
package com.daldeno

import android.os.SystemClock
import com.daldeno.nativescreen.account.AccountParser
import com.daldeno.nativescreen.net.FkApiClient

internal object AccountUserData {
    /**
     * Data-class equality means a new base or session resets the cache.
     */
    private data class Key(val base: String, val session: Session)

    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not move expiry.
     */
    private val responses = AccountResponseCache<Key>(SystemClock::elapsedRealtime)

    fun read(base: String, session: Session, force: Boolean = false): String {
        return responses.read(Key(base, session), force) {
            val raw = try {
                FkApiClient.signedRequest(
                    base,
                    "/userData",
                    "GET",
                    headers = mapOf(
                        "x-fk-user-id" to session.userId.toString(),
                        "x-fk-session" to session.sessionToken,
                    ),
                )
            } catch (error: FkApiClient.ApiException) {
                TvSessionInvalidation.onAccountResponse(error.code, error.body, session)
                throw error
            }
            TvSessionInvalidation.onAccountResponse(200, raw, session)
            val data = AccountParser.parseUser(raw)
            if (!data.ok || data.data == null) {
                throw IllegalStateException("اطلاعات حساب دریافت نشد")
            }
            raw
        }
    }
}
