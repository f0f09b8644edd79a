/*
 * A blank, non-focusable footer whose height is the largest of half baseH, posterH and wideH,
 * leaving room below the last row.
 */
package com.daldeno.nativescreen.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacerVH(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(dims: HomeDimens) {
        val h = maxOf(dims.baseH / 2, maxOf(dims.posterH, dims.wideH))
        itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, h)
        itemView.isFocusable = false
    }
}
