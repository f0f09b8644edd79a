/*
 * Binds one row section as a title over a horizontal RecyclerView fed by a HomeRowItemAdapter.
 * Clicking an item opens its postId. The adapter receives the query opener only when the section
 * has sParams. DPAD UP/DOWN, from the list or from its items, go to the outer callbacks with this
 * holder's position. bind remembers what it last submitted, so rebinding an unchanged section only
 * refreshes the adapter config.
 */
package com.daldeno.nativescreen.home

import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts
import android.view.ViewGroup

/**
 * Horizontal carousel row — section title + a horizontal RecyclerView.
 * UP/DOWN leave the row to the adjacent section.
 */
class RowVH(
    view: View,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onOpenQuery: (title: String, query: String) -> Unit,
    private val onRequestUp: (adapterPosition: Int) -> Unit,
    private val onRequestDown: (adapterPosition: Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    private val title: TextView = view.findViewById(R.id.section_title)
    private val list: RecyclerView = view.findViewById(R.id.section_list)
    /**
     * Clicks on items with a null postId do nothing. Item UP/DOWN requests are dropped while this
     * holder has no adapter position.
     */
    private val adapter = HomeRowItemAdapter(
        dims,
        false,
        false,
        onItemClicked = { item ->
            item.postId?.let { onOpenSingle(it) }
        },
        onItemFocused = null,
        onOpenQuery = null,
        onRequestUp = { if (bindingAdapterPosition != RecyclerView.NO_POSITION) onRequestUp(bindingAdapterPosition) },
        onRequestDown = { if (bindingAdapterPosition != RecyclerView.NO_POSITION) onRequestDown(bindingAdapterPosition) }
    )

    // Skip re-submitting the row's data when the same list + params are rebound
    private var lastParams: String? = null
    private var lastItemsHash = 0
    /**
     * The flags start as null, so the first bind always submits, whatever the item hash.
     */
    private var lastIsWide: Boolean? = null
    private var lastIsSeries: Boolean? = null
    private var lastTitle: String? = null

    init {
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        title.typeface = NativeFonts.bold(itemView.context) ?: title.typeface
        (title.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = dims.pagePad + dims.itemGap / 2
            title.layoutParams = it
        }

        list.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        list.setHasFixedSize(false)
        list.itemAnimator = null
        // The pool is shared with the caller, so rows can reuse one another's item views. With no
        // item animator, resubmitted rows change without animations.
        list.setRecycledViewPool(sharedPool)
        list.setItemViewCacheSize(4)
        list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
        list.clipToPadding = false
        list.clipChildren = false
        // The side padding with clipToPadding off lets items scroll into the page margin. The
        // bottom padding gives the gap before the next section.
        list.setPadding(dims.pagePad, 0, dims.pagePad, dims.rowGap)
        list.adapter = adapter
        // Only key-down events are handled. UP and DOWN return true, so the outer callbacks decide
        // where focus goes instead of the default focus search.
        list.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    onRequestDown(bindingAdapterPosition)
                    true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    onRequestUp(bindingAdapterPosition)
                    true
                }
                else -> false
            }
        }
    }

    fun bind(section: HomeSection.Row) {
        title.text = section.title ?: ""
        // The wide layout covers the series types plus leanback and lenzback. isSeries is the same
        // set without those two, and carousel is in neither.
        val isWide = section.widgetType in arrayOf("seriescarousel", "lenzback", "leanback", "latestseries", "latest_series", "seriesupdates", "series_updates")
        val isSeries = section.widgetType in arrayOf("seriescarousel", "latestseries", "latest_series", "seriesupdates", "series_updates")
        val onMore: ((String, String) -> Unit)? = if (section.sParams != null) {
            onOpenQuery
        } else null
        adapter.updateConfig(isWide, isSeries, onMore)

        // Only re-submit when the items, params, title or layout flags changed.
        val hash = section.items.hashCode()
        if (hash != lastItemsHash || section.sParams != lastParams || section.title != lastTitle || lastIsWide != isWide || lastIsSeries != isSeries) {
            adapter.submitItems(section.items, section.sParams, section.title)
            lastItemsHash = hash
            lastParams = section.sParams
            lastTitle = section.title
            lastIsWide = isWide
            lastIsSeries = isSeries
        }
    }
}
