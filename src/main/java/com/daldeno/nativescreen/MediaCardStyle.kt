/*
 * Binds a media card's title, year badge and rating badge from nullable strings and hides badges
 * that have nothing valid to show. bind ends by calling focus without animation, using the root's
 * current focus, so a reused view shows the right state. focus scales the outer view and toggles
 * the border and the title color.
 */
package com.daldeno.nativescreen

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.daldeno.R

internal object MediaCardStyle {
  private val ink = Color.rgb(235, 235, 231)
  private val gold = Color.rgb(255, 198, 75)

  fun bind(
    root: View,
    name: String?,
    year: String?,
    rating: String?,
  ) {
    val title = root.findViewById<TextView>(R.id.card_title)
    // A null, empty or whitespace-only name falls back to a fixed title.
    val cleanName = name?.trim()?.takeIf(String::isNotEmpty) ?: "بدون عنوان"
    title.text = LatinMetadata.text(cleanName)
    title.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
    title.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
    title.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    title.textSize = 12f
    title.includeFontPadding = false
    title.typeface = NativeFonts.medium(root.context)

    val yearBadge = root.findViewById<TextView>(R.id.card_year)
    val cleanYear = year?.trim().orEmpty()
    yearBadge.text = cleanYear
    yearBadge.typeface = NativeFonts.latinMedium(root.context)
    // A null or blank year leaves empty text and hides the badge.
    yearBadge.visibility = if (yearBadge.text.isNullOrBlank()) View.GONE else View.VISIBLE

    val ratingBadge = root.findViewById<TextView>(R.id.badge_rating)
    // Only ratings that parse to a number in (0, 10] show the badge. " 7.5 " shows "7.5", while
    // "0", "11" or "N/A" hide it. The label reuses the trimmed input, so "7.50" stays "7.50".
    val score = rating?.trim()?.toDoubleOrNull()?.takeIf { it > 0.0 && it <= 10.0 }
    ratingBadge.text = score?.let { "IMDb  ${rating!!.trim()}" }.orEmpty()
    ratingBadge.typeface = NativeFonts.latinMedium(root.context)
    ratingBadge.visibility = if (score == null) View.GONE else View.VISIBLE

    root.findViewById<View>(R.id.card_meta_row).visibility = View.GONE
    // The spoken description joins the name, a non-blank year and the parsed score, and drops any
    // null parts.
    root.contentDescription = listOfNotNull(
      name,
      year?.takeIf { it.isNotBlank() },
      score?.let { "امتیاز $it از ۱۰" },
    ).joinToString("، ")
    focus(root, root.hasFocus(), animate = false)
  }

  fun focus(root: View, focused: Boolean, animate: Boolean = true) {
    val outer = root.findViewById<View>(R.id.card_outer)
    // Cancelling first stops a running scale from overriding the new state. translationY is reset
    // in both paths.
    outer.animate().cancel()
    val scale = if (focused) 1.025f else 1f
    if (animate) {
      outer.animate().scaleX(scale).scaleY(scale).translationY(0f).setDuration(160L).start()
    } else {
      outer.scaleX = scale
      outer.scaleY = scale
      outer.translationY = 0f
    }
    root.findViewById<View>(R.id.card_border).visibility = if (focused) View.VISIBLE else View.GONE
    root.findViewById<TextView>(R.id.card_title).setTextColor(if (focused) gold else ink)
  }
}
