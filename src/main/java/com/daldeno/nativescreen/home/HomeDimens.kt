package com.daldeno.nativescreen.home

import android.content.Context

/**
 * Dimensions de la Home calculées à partir des métriques de l'écran
 * ([android.util.DisplayMetrics] : widthPixels / heightPixels / density).
 */
class HomeDimens(
    /** Largeur et hauteur de l'écran en pixels, au moins 1280×720. */
    val baseW: Int, val baseH: Int,

    val pagePad: Int,       // marge de page
    val rowGap: Int,        // espace vertical entre rangées
    val itemGap: Int,       // espace entre éléments

    val posterW: Int,       // largeur poster
    val posterH: Int,       // hauteur poster (ratio 2:3)
    val wideW: Int,         // largeur carte paysage
    val wideH: Int,         // hauteur carte paysage (= 0.56 × wideW)
    val sliderW: Int,          // largeur d'un poster quand six tiennent sur la largeur
    val sliderH: Int,          // hauteur correspondante (= 1.5 × sliderW)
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

            // Valeurs en dp, avec un pourcentage de la largeur qui prend la main sur les grands écrans.
            val pagePad  = maxOf(toPx(32), (w * 0.035f).toInt())
            val rowGap   = toPx(20)
            val itemGap  = toPx(16)

            val posterW  = maxOf(toPx(140), (w * 0.12f).toInt())
            val wideW    = maxOf(toPx(220), (w * 0.24f).toInt())
            val wideH    = (wideW * 0.56f).toInt()
            val posterH  = (posterW * 1.5f).toInt()   // ratio 2:3
            // Six posters sur la largeur réelle, marges et écarts déduits, au moins 90dp.
            val sliderW  = ((dm.widthPixels - toPx(64) - pagePad * 2 - itemGap * 6) / 6).coerceAtLeast(toPx(90))
            val sliderH  = (sliderW * 1.5f).toInt()

            return HomeDimens(w, h, pagePad, rowGap, itemGap, posterW, posterH, wideW, wideH, sliderW, sliderH)
        }
    }
}
