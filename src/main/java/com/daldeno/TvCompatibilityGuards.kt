/*
 * Pure checks: which positions after the focused item to preload, and whether a message or key
 * code matches specific cases.
 */
package com.daldeno

object TvCompatibilityGuards {
    /**
     * Covers up to `lookAhead` items after the focus, clipped at the end. For example, 30 items
     * with focus 25 and `lookAhead` 12 gives 26..29, and focus on the last item gives null.
     */
    fun preloadRange(itemCount: Int, focusedIndex: Int, lookAhead: Int = 12): IntRange? {
        if (itemCount <= 0 || focusedIndex !in 0 until itemCount || lookAhead <= 0) return null
        val begin = focusedIndex + 1
        if (begin >= itemCount) return null
        val end = minOf(itemCount - 1, focusedIndex + lookAhead)
        return begin..end
    }

    fun isStaleFocusNavigation(message: String?): Boolean =
        message?.contains("must be a descendant of this view", ignoreCase = true) == true

    fun isDeniedCloseSystemDialogs(message: String?): Boolean {
        val text = message.orEmpty()
        return text.contains("CLOSE_SYSTEM_DIALOGS", ignoreCase = true) ||
            text.contains("BROADCAST_CLOSE_SYSTEM_DIALOGS", ignoreCase = true)
    }

    fun isUnsupportedTvPhoneKey(keyCode: Int): Boolean =
        keyCode == android.view.KeyEvent.KEYCODE_CALL ||
            keyCode == android.view.KeyEvent.KEYCODE_ENDCALL
}
