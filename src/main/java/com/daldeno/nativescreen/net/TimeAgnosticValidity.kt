package com.daldeno.nativescreen.net

object TimeAgnosticValidity {
    /**
     * Returns the midpoint of the range shared by all given intervals, or null
     * if the list is empty or the intervals do not overlap.
     */
    fun commonValidationTime(intervals: List<Pair<Long, Long>>): Long? {
        if (intervals.isEmpty()) return null
        val start = intervals.maxOf { it.first }
        val end = intervals.minOf { it.second }
        // Touching endpoints still count, so start equal to end returns that instant.
        if (start > end) return null
        // Written as start plus half the width to avoid overflow; intervals [0,10] and [4,20] give
        // 7.
        return start + (end - start) / 2
    }
}
