/*
 * Adds a quality tie-breaker after a base comparator, used only when the base returns zero.
 */
package com.daldeno.nativescreen.player

import java.util.Comparator

class MenuQualityDescendingComparator(
	private val baseComparator: Comparator<PlayerScreenView.SourceItem>,
) : Comparator<PlayerScreenView.SourceItem> {

    override fun compare(left: PlayerScreenView.SourceItem, right: PlayerScreenView.SourceItem): Int {
        val result = baseComparator.compare(left, right)
        if (result == 0) {
            // Swapped arguments give descending order, and a null quality counts as 0, so 1080
            // comes before 720.
            return compareValues(right.qualityNum ?: 0, left.qualityNum ?: 0)
        }
        return result
    }
}
