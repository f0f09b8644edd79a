package com.daldeno.nativescreen.account

import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

/** Places the second layer as an underline along the bottom, inset at the sides. */
internal class LoginTabsLayerDrawable(
    private val owner: AccountScreenView,
    drawables: Array<GradientDrawable>
) : LayerDrawable(drawables) {
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // Layer 1 must exist. It becomes a 2dp underline ending 4dp above the bottom, inset 13dp
        // per side. For example, a 300px-wide tab at density 1 spans 13..287.
        getDrawable(1).setBounds(bounds.left + owner.dp(13), bounds.bottom - owner.dp(6), bounds.right - owner.dp(13), bounds.bottom - owner.dp(4))
    }
}
