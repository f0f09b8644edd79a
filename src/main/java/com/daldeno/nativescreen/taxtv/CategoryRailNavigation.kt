package com.daldeno.nativescreen.taxtv

import android.view.KeyEvent

object CategoryRailNavigation {
    const val STAY = -1
    const val UP = -2
    const val DOWN = -3
    const val MENU = -4

    /**
     * Returns an index in 0 until count, or a negative signal constant; an out-of-range position
     * always stays put, so count 0 never moves.
     */
    fun target(position: Int, count: Int, keyCode: Int): Int {
        if (position !in 0 until count) return STAY
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> UP
            KeyEvent.KEYCODE_DPAD_DOWN -> DOWN
            // RTL filter rail: DPAD-left moves rightward to the following category button.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (position + 1 < count) position + 1 else STAY
            // DPAD-right steps back to the previous button; at the first one it goes to the menu.
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (position == 0) MENU else position - 1
            else -> STAY
        }
    }
}
