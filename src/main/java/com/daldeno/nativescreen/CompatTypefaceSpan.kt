/*
 * Applies a fixed Typeface to a span of text. Both overrides set it, so measured width matches
 * what is drawn.
 */
package com.daldeno.nativescreen

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

internal class CompatTypefaceSpan(
  private val typeface: Typeface,
) : MetricAffectingSpan() {
  override fun updateDrawState(textPaint: TextPaint) {
    textPaint.typeface = typeface
  }

  override fun updateMeasureState(textPaint: TextPaint) {
    textPaint.typeface = typeface
  }
}
