/*
 * Moves focus by hand for D-pad and Tab keys that nothing else consumed, and silences the sound
 * effect of the view it lands on. Once a key maps to a direction it is always consumed, and when
 * no usable target exists the root's unhandled-move dispatch takes over.
 */
package com.daldeno

import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

object SilentTvNavigation {

    fun handleUnhandled(root: View, event: KeyEvent): Boolean {
        val direction = event.focusDirectionOrNull() ?: return false
        // Only key-down moves focus, and the matching key-up is swallowed too, so no other handler
        // sees half a press.
        if (event.action != KeyEvent.ACTION_DOWN) return true
        val current = root.findFocus()
        if (current == null) {
            root.requestFocus(direction)
            return true
        }

        val next = current.focusSearch(direction)
        // A search that finds nothing, returns the same view, or returns a detached view is
        // treated as reaching an edge.
        if (next == null || next === current || !next.isAttachedToWindow) {
            root.dispatchUnhandledMove(current, direction)
            return true
        }

        next.isSoundEffectsEnabled = false
        // The old focus rectangle is carried through root coordinates into the target's, so the
        // target can pick the child lined up with the previous focus.
        val previousRect = Rect().also(current::getFocusedRect)
        try {
            if (root is ViewGroup) {
                root.offsetDescendantRectToMyCoords(current, previousRect)
                root.offsetRectIntoDescendantCoords(next, previousRect)
            }
            if (next.requestFocus(direction, previousRect)) return true
        } catch (e: IllegalArgumentException) {
            // Views no longer in the same hierarchy; the key is still consumed.
            return true
        }
        root.dispatchUnhandledMove(current, direction)
        return true
    }

    /**
     * Tab with no modifiers gives forward and Shift+Tab gives backward. An arrow with any
     * modifier, such as Shift+Up, gives null.
     */
    private fun KeyEvent.focusDirectionOrNull(): Int? {
        if (hasNoModifiers()) {
            return when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
                KeyEvent.KEYCODE_TAB -> View.FOCUS_FORWARD
                else -> null
            }
        }
        if (keyCode == KeyEvent.KEYCODE_TAB && hasModifiers(KeyEvent.META_SHIFT_ON)) {
            return View.FOCUS_BACKWARD
        }
        return null
    }
}
