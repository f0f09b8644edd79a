/*
 * Orders source items so non-dubbed ones come first: dubbed maps to 1, undubbed to 0, compared
 * ascending.
 */
package com.daldeno.nativescreen.player

import java.util.Comparator

class MenuDubbedComparator : Comparator<PlayerScreenView.SourceItem> {
    override fun compare(left: PlayerScreenView.SourceItem, right: PlayerScreenView.SourceItem): Int {
        val leftValue = if (left.isDubbed) 1 else 0
        val rightValue = if (right.isDubbed) 1 else 0
        return compareValues(leftValue, rightValue)
    }
}
