/*
 * Restyles a library card for focus. The card's own stroke and the title take the highlight color,
 * the separate border view is always hidden, and only the image zooms.
 */
package com.daldeno.nativescreen

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.daldeno.R
import com.google.android.material.card.MaterialCardView
import kotlin.math.max

internal object LibraryCardFocus {
  fun apply(root: View, focused: Boolean, animate: Boolean = true) {
    val card = root.findViewById<MaterialCardView>(R.id.card_clip)
    val border = root.findViewById<View>(R.id.card_border)
    val title = root.findViewById<TextView>(R.id.card_title)

    border.visibility = View.GONE
    // The stroke is 2dp, never below 1px, and stays in place when unfocused. Only its color
    // switches to transparent, so the card size never shifts.
    card.strokeWidth = max((2f * root.resources.displayMetrics.density).toInt(), 1)
    card.strokeColor = if (focused) 0xFFFFC64B.toInt() else Color.TRANSPARENT
    title.setTextColor(if (focused) 0xFFFFC64B.toInt() else 0xFFEBEBE7.toInt())

    root.findViewById<View>(R.id.card_outer).apply {
      // Leftover animations are cancelled first so an older scale cannot finish after this call.
      // The outer view is forced back to 1 because here only the image scales.
      animate().cancel()
      scaleX = 1f
      scaleY = 1f
    }
    root.findViewById<View>(R.id.card_image).apply {
      animate().cancel()
      val scale = if (focused) 1.035f else 1f
      if (animate) {
        animate().scaleX(scale).scaleY(scale).setDuration(160L).start()
      } else {
        scaleX = scale
        scaleY = scale
      }
    }
  }
}
