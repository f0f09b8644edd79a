package com.daldeno.nativescreen.home

import android.content.Context

/**
 * Home dimensions computed from the screen metrics
 * ([android.util.DisplayMetrics]: widthPixels / heightPixels / density).
 */
class HomeDimens(
    /** Screen width and height in pixels, at least 1280×720. */
    val baseW: Int, val baseH: Int,

    val pagePad: Int,       // page margin
    val rowGap: Int,        // vertical gap between rows
    val itemGap: Int,       // gap between items

    val posterW: Int,       // poster width
    val posterH: Int,       // poster height (2:3 ratio)
    val wideW: Int,         // landscape card width
    val wideH: Int,         // landscape card height (= 0.56 × wideW)
    val sliderW: Int,          // width of a poster when six fit across
    val sliderH: Int,          // matching height (= 1.5 × sliderW)
) {
    companion object {
        fun from(ctx: Context): HomeDimens {
            val dm = ctx.resources.displayMetrics
            // Smaller screens are measured as if 1280×720, so percentage sizes never fall below
            // that baseline.
            val w = maxOf(dm.widthPixels, 1280)
            val h = maxOf(dm.heightPixels, 720)
            val d = dm.density
            fun toPx(dp: Int) = (dp * d).toInt()

            // Values in dp, with a percentage of the width that takes over on large screens.
            val pagePad  = maxOf(toPx(32), (w * 0.035f).toInt())
            val rowGap   = toPx(20)
            val itemGap  = toPx(16)

            val posterW  = maxOf(toPx(140), (w * 0.12f).toInt())
            val wideW    = maxOf(toPx(220), (w * 0.24f).toInt())
            val wideH    = (wideW * 0.56f).toInt()
            val posterH  = (posterW * 1.5f).toInt()   // ratio 2:3
            // Six posters across the real width, margins and gaps deducted, at least 90dp.
            val sliderW  = ((dm.widthPixels - toPx(64) - pagePad * 2 - itemGap * 6) / 6).coerceAtLeast(toPx(90))
            val sliderH  = (sliderW * 1.5f).toInt()

            return HomeDimens(w, h, pagePad, rowGap, itemGap, posterW, posterH, wideW, wideH, sliderW, sliderH)
        }
    }
}
