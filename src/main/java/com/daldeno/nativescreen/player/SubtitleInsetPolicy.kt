package com.daldeno.nativescreen.player

/**
 * Bottom inset for subtitles: clears the visible controls or volume indicator,
 * capped at 28% of the viewport height.
 */
internal object SubtitleInsetPolicy {
    fun bottomInset(
        base: Int,
        viewportHeight: Int,
        controlsHeight: Int,
        controlsVisible: Boolean,
        volumeVisible: Boolean,
        volumeClearance: Int,
    ): Int {
        // Only visible elements count; with both hidden the result is the base, still capped.
        val uiClearance = maxOf(
            controlsHeight.takeIf { controlsVisible } ?: 0,
            volumeClearance.takeIf { volumeVisible } ?: 0,
        )
        return maxOf(base, uiClearance).coerceIn(
            minimumValue = 0,
            maximumValue = (viewportHeight * 0.28f).toInt().coerceAtLeast(0),
        )
    }
}
