package com.daldeno.nativescreen.net

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Offset and stamp are persisted together so init can judge whether the offset still applies.
 */
object ServerClock {
    private const val PREFS = "filmkio_secure_clock"
    private const val KEY_OFFSET_MS = "offset_ms"
    private const val KEY_OBSERVED_LOCAL_MS = "observed_local_ms"

    // Skews smaller than two minutes are treated as local-clock noise and ignored.
    private const val MIN_USEFUL_SKEW_MS = 2 * 60 * 1000L

    // If the device's own clock shifted by more than this since the last observed
    // HTTPS response, the stored offset no longer describes the current local
    // clock and is discarded.
    private const val MAX_STABLE_LOCAL_SHIFT_MS = 30L * 24 * 60 * 60 * 1000L

    @Volatile private var offsetMs: Long = 0L
    private val revision = AtomicLong()
    @Volatile private var context: Context? = null

    fun init(ctx: Context) {
        context = ctx.applicationContext
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastObservedLocalMs = prefs.getLong(KEY_OBSERVED_LOCAL_MS, 0L)
        val cachedOffsetMs = prefs.getLong(KEY_OFFSET_MS, 0L)

        // Compare the current local clock with the local clock we stamped the
        // last time we observed an HTTPS Date.  A large jump means the stored
        // offset is meaningless under the new local clock, so flush it.
        val currentLocalMs = System.currentTimeMillis()
        offsetMs = when {
            // A zero or missing stamp means no Date was ever observed, so the raw device clock is
            // used.
            lastObservedLocalMs <= 0L -> 0L
            kotlin.math.abs(currentLocalMs - lastObservedLocalMs) <= MAX_STABLE_LOCAL_SHIFT_MS -> cachedOffsetMs
            else -> 0L
        }
    }

    /**
     * Returns the device clock corrected by the last observed HTTPS Date offset,
     * in epoch seconds. Without an observed offset this is the raw device clock.
     */
    fun nowEpochSeconds(): Long = (System.currentTimeMillis() + offsetMs) / 1000L

    fun revision(): Long = revision.get()

    fun observeHttpsDate(dateHeader: String?, localNowMs: Long = System.currentTimeMillis()): Boolean {
        val serverMs = parseHttpDate(dateHeader) ?: return false
        val skew = serverMs - localNowMs
        // Skew is measured against the local clock at receipt, so a stored offset stays valid only
        // while that clock keeps running steadily; skews under two minutes reset the offset to
        // zero instead of keeping stale noise.
        offsetMs = if (kotlin.math.abs(skew) < MIN_USEFUL_SKEW_MS) 0L else skew
        // Bumped on every accepted Date, even when the offset is unchanged, so readers can tell a
        // fresh observation happened.
        revision.incrementAndGet()
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putLong(KEY_OFFSET_MS, offsetMs)
            ?.putLong(KEY_OBSERVED_LOCAL_MS, localNowMs)
            ?.apply()
        return true
    }

    internal fun parseHttpDate(value: String?): Long? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return runCatching {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and
            // interceptors run on many threads.
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                // Strict parsing rejects values like day 32 instead of rolling them into the next
                // month.
                isLenient = false
                timeZone = TimeZone.getTimeZone("GMT")
            }.parse(trimmed)?.time
        }.getOrNull()
    }

    class DateInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            // Only HTTPS responses are trusted to move the clock; plain HTTP Date headers are
            // ignored.
            if (chain.request().url.isHttps) {
                observeHttpsDate(response.header("Date"))
            }
            return response
        }
    }
}
