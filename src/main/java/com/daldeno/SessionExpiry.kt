/*
 * Decides whether a raw expiry has passed, accepting epoch seconds or millis or one of four UTC
 * date patterns; blank or unparsable values count as not expired.
 */
package com.daldeno

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal object SessionExpiry {
  private val isoPatterns = listOf(
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd",
  )

  fun isExpired(raw: String?, nowMillis: Long): Boolean {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return false
    val expiresAt = parseEpoch(value) ?: parseIso(value) ?: return false
    // An expiry equal to now already counts as expired.
    return expiresAt <= nowMillis
  }

  // Values below 1e11 are treated as epoch seconds, larger ones as epoch millis.
  private fun parseEpoch(value: String): Long? {
    val parsed = value.toLongOrNull() ?: return null
    if (parsed <= 0L) return null
    return if (parsed < 100_000_000_000L) parsed * 1000L else parsed
  }

  private fun parseIso(value: String): Long? {
    isoPatterns.forEach { pattern ->
      runCatching {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.isLenient = false
        format.timeZone = TimeZone.getTimeZone("UTC")
        // A successful parse returns straight out of parseIso; a parse failure is swallowed and
        // the next pattern is tried.
        format.parse(value)?.let { return it.time }
      }
    }
    return null
  }
}
