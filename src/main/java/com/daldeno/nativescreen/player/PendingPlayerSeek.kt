package com.daldeno.nativescreen.player

/**
 * Accumulates relative seek jumps into one pending target position, so repeated
 * jumps build on the last target instead of the player's reported position.
 */
internal class PendingPlayerSeek {
    /**
     * Null means no seek is pending; the next add then starts from the player's current position.
     */
    var positionMs: Long? = null
        private set

    /** Adds a relative jump and clamps the intended target to the cached duration. */
    fun add(currentMs: Long, deltaMs: Long, durationMs: Long): Long {
        val target = positionMs ?: currentMs
        val next = (target + deltaMs).coerceAtLeast(0L).let { candidate ->
            if (durationMs > 0L) candidate.coerceAtMost(durationMs) else candidate
        }
        positionMs = next
        return next
    }

    /**
     * Returns the pending target once and clears it, so a later add starts again from the reported
     * position.
     */
    fun take(): Long? = positionMs.also { positionMs = null }
}
