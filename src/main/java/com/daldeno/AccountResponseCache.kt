/*
 * Caches one string response for a single key, serving it until a randomised expiry and allowing
 * forced refreshes at most once per minute. It also remembers the last fetch failure and rethrows
 * it until an exponential backoff elapses. Every field is reset when the key changes, and read is
 * synchronized, so only one fetch runs at a time.
 */
package com.daldeno

import kotlin.random.Random

internal class AccountResponseCache<K>(
    private val clock: () -> Long,
    private val ttl: () -> Long = { 600_000L + Random.nextLong(120_001L) },
) {
    private var key: K? = null
    private var value: String? = null
    private var freshUntil = 0L
    private var forcedAt: Long? = null
    private var retryAt = 0L
    private var failures = 0
    private var failure: Exception? = null

    @Synchronized
    fun read(requestKey: K, force: Boolean = false, fetch: () -> String): String {
        val now = clock()
        if (key != requestKey) {
            key = requestKey
            value = null
            freshUntil = 0L
            forcedAt = null
            retryAt = 0L
            failures = 0
            failure = null
        }
        // Until retryAt, even a forced read rethrows the same exception instance without calling
        // fetch.
        failure?.let { cached -> if (now < retryAt) throw cached }
        // Forced refreshes are honoured at most once per minute.
        val lastForced = forcedAt
        val forced = force && (lastForced == null || now - lastForced >= 60_000L)
        if (force && !forced) {
            // For example, with forcedAt 100,000 and now 130,000, freshness ends by 160,000 at the
            // latest.
            freshUntil = minOf(freshUntil, (forcedAt ?: now) + 60_000L)
        }
        value?.takeIf { !forced && now < freshUntil }?.let { return it }
        if (forced) {
            forcedAt = now
        }
        return try {
            fetch().also {
                value = it
                freshUntil = clock() + ttl()
                failure = null
                failures = 0
                retryAt = 0L
            }
        } catch (error: Exception) {
            failure = error
            freshUntil = 0L
            failures = (failures + 1).coerceAtMost(5)
            // Exponential backoff starting at one minute, capped at ten minutes.
            retryAt = clock() + minOf(60_000L shl (failures - 1), 600_000L)
            throw error
        }
    }
}
