/*
 * Decides retry behaviour for playback errors and picks a subtitle MIME type from a URL's
 * extension.
 */
package com.daldeno.nativescreen.player

internal object PlayerRecoveryPolicy {
    const val MAX_AUTOMATIC_RETRIES = 4

    // Playback error codes 2000..2999 are the player's IO errors.
    fun isRetryablePlaybackError(errorCode: Int): Boolean =
        errorCode in 2000 until 3000

    /**
     * The attempt is clamped to 1..4, so 0 gives 1500 ms and 5 or more gives 12000 ms.
     */
    fun retryDelayMs(attempt: Int): Long = when (attempt.coerceIn(1, MAX_AUTOMATIC_RETRIES)) {
        1 -> 1_500L
        2 -> 3_500L
        3 -> 7_000L
        else -> 12_000L
    }

    fun subtitleMimeType(url: String): String {
        // Dropping the fragment and query first maps sub.SRT?x=1 to application/x-subrip; unknown
        // extensions get text/vtt.
        val cleanSegment = url.substringBefore('#').substringBefore('?').lowercase()
        return when {
            cleanSegment.endsWith(".ass") || cleanSegment.endsWith(".ssa") -> "text/x-ssa"
            cleanSegment.endsWith(".ttml") || cleanSegment.endsWith(".xml") -> "application/ttml+xml"
            cleanSegment.endsWith(".srt") -> "application/x-subrip"
            else -> "text/vtt"
        }
    }
}
