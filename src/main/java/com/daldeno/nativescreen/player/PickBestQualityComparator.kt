/*
 * Ranks indexed source items by how far their quality is from the wanted value, nearest first.
 */
package com.daldeno.nativescreen.player

import java.util.Comparator

class PickBestQualityComparator(private val wantedQuality: Int) :
    Comparator<IndexedValue<PlayerScreenView.SourceItem>> {
    override fun compare(
        left: IndexedValue<PlayerScreenView.SourceItem>,
        right: IndexedValue<PlayerScreenView.SourceItem>,
    ): Int {
        // A null quality counts as 0. Wanting 720, 480 (difference 240) sorts before 1080
        // (difference 360).
        val leftDiff = Math.abs((left.value.qualityNum ?: 0) - wantedQuality)
        val rightDiff = Math.abs((right.value.qualityNum ?: 0) - wantedQuality)
        return compareValues(leftDiff, rightDiff)
    }
}
