/*
 * Dialog that silences the focused view's sound effects on every key event and sends any key it
 * leaves unhandled to `SilentTvNavigation`.
 */
package com.daldeno

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent

class SilentTvDialog(context: Context) : Dialog(context) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        currentFocus?.isSoundEffectsEnabled = false
        return super.dispatchKeyEvent(event) ||
            window?.decorView?.let { SilentTvNavigation.handleUnhandled(it, event) } == true
    }
}
