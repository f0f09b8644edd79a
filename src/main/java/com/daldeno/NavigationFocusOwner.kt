/*
 * Blocks a ViewGroup and its descendants from taking focus, keeping the earlier focus settings in
 * a weak map keyed by the group and restoring them when the group becomes active again.
 */
package com.daldeno

import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

internal class NavigationFocusOwner {
  private val suspended = WeakHashMap<ViewGroup, SavedFocus>()

  fun update(view: View, active: Boolean) {
    val group = view as? ViewGroup ?: return
    if (active) {
      val saved = suspended.remove(group) ?: return
      group.descendantFocusability = saved.descendants
      group.isFocusableInTouchMode = saved.touchFocusable
      group.isFocusable = saved.focusable
      return
    }
    // Only the first deactivation's settings are kept, so repeated calls don't store the blocked
    // values.
    if (!suspended.containsKey(group)) {
      suspended[group] = SavedFocus(group.descendantFocusability, group.isFocusable, group.isFocusableInTouchMode)
    }
    group.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    group.isFocusableInTouchMode = false
    group.isFocusable = false
    group.clearFocus()
  }

  fun forget(view: View) {
    if (view is ViewGroup) suspended.remove(view)
  }

  private data class SavedFocus(val descendants: Int, val focusable: Boolean, val touchFocusable: Boolean)
}
