/*
 * Shows a text section's body, inset on both sides by pagePad plus half itemGap. This is the same
 * start margin RowVH gives its title, so the text lines up with row titles. The inset applies only
 * when the view's layout params are margin params.
 */
package com.daldeno.nativescreen.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R

class TextVH(view: View, dims: HomeDimens) : RecyclerView.ViewHolder(view) {
    private val text: TextView = view.findViewById(R.id.home_text)

    init {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = dims.pagePad + dims.itemGap / 2
            it.marginEnd = dims.pagePad + dims.itemGap / 2
            view.layoutParams = it
        }
    }

    fun bind(item: HomeSection.Text) {
        text.text = item.text
    }
}
