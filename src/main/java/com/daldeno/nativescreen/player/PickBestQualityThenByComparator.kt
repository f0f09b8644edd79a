/*
 * Adds a tie-breaker after a base comparator, used only when the base returns zero.
 */
package com.daldeno.nativescreen.player

import java.util.Comparator

class PickBestQualityThenByComparator(
	private val baseComparator: Comparator<IndexedValue<PlayerScreenView.SourceItem>>,
	private val wantedQuality: Int,
) : Comparator<IndexedValue<PlayerScreenView.SourceItem>> {
override fun compare(
        left: IndexedValue<PlayerScreenView.SourceItem>,
        right: IndexedValue<PlayerScreenView.SourceItem>,
    ): Int {
        val result = baseComparator.compare(left, right)
        if (result == 0) {
            // Prefer qualities at or below the wanted one.
            val leftAbove = if ((left.value.qualityNum ?: 0) <= wantedQuality) 0 else 1
            val rightAbove = if ((right.value.qualityNum ?: 0) <= wantedQuality) 0 else 1
            return compareValues(leftAbove, rightAbove)
        }
        return result
    }
}
