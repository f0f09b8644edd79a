/*
 * Returns a SpannableString in which only digit runs use a plain sans-serif face, regular or bold.
 * All other characters keep the view's own typeface.
 */
package com.daldeno.nativescreen

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned

internal object LatinMetadata {
  private val latinTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
  private val latinBoldTypeface = Typeface.create("sans-serif", Typeface.BOLD)
  /**
   * Matches an integer with at most one dot or comma fraction. In "v2.5, 10" it marks "2.5" and
   * "10", but not the comma and space between them.
   */
  private val digitRun = Regex("[0-9]+(?:[.,][0-9]+)?")

  fun text(value: CharSequence): CharSequence = styledText(value, latinTypeface)

  fun boldText(value: CharSequence): CharSequence = styledText(value, latinBoldTypeface)

  private fun styledText(value: CharSequence, typeface: Typeface): CharSequence {
    val styled = SpannableString(value)
    digitRun.findAll(value).forEach { match ->
      styled.setSpan(
        CompatTypefaceSpan(typeface),
        match.range.first,
        match.range.last + 1,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
      )
    }
    return styled
  }
}
