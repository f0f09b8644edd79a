package com.daldeno.nativescreen.taxtv

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between a rail's cards: [space] on each side of every card, so neighbours sit 2 * space
 * apart (the 12dp the card width leaves out).
 */
internal class RailSpaceDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = space
        outRect.right = space
    }
}
