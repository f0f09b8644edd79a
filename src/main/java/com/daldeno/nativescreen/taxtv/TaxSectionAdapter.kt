/*
 * Lays out vertically stacked horizontal rails of cards: the outer adapter holds one TaxSectionRow
 * per position and binds each into a RowVH. Each RowVH owns a TaxItemAdapter shown in a
 * right-to-left horizontal list, and all inner lists share one RecycledViewPool. Card key presses
 * flow from TaxItemAdapter into navigate. From there focus either moves within the rail through
 * focusItem, goes to another row through onMoveSection, or goes to the side menu. A focus request
 * that cannot land yet is parked in pendingFocus and retried when a card attaches.
 */
package com.daldeno.nativescreen.taxtv

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts

internal class TaxSectionAdapter(
    private val onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
    private val onMoveSection: (rowIndex: Int, direction: Int, currentColumn: Int) -> Unit,
    private val onFocused: (rowIndex: Int, itemIndex: Int) -> Unit
) : RecyclerView.Adapter<TaxSectionAdapter.RowVH>() {
    /**
     * Replaced wholesale by submitList; positions in this list are the rowIndex values passed to
     * every callback.
     */
    private val sections = mutableListOf<TaxSectionRow>()
    /**
     * Shared by every row's inner list, so card views recycle across rails instead of each rail
     * keeping its own cache.
     */
    private val pool = RecyclerView.RecycledViewPool()

    fun submitList(items: List<TaxSectionRow>) {
        sections.clear()
        sections.addAll(items)
        // Full rebind with no diffing, so every visible row reruns bind and recomputes its card
        // sizes.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tax_section_row, parent, false)
        // parent.width is read once, when the holder is created; if the parent has not been laid
        // out yet it is 0, and bind falls back to the screen width.
        return RowVH(view, pool, parent.width, onItemClick, onMoveSection, onFocused)
    }

    override fun onBindViewHolder(holder: RowVH, position: Int) {
        holder.bind(sections[position], position)
    }

    class RowVH(
        view: View,
        pool: RecyclerView.RecycledViewPool,
        private val availableWidth: Int,
        onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
        private val onMoveSection: (rowIndex: Int, direction: Int, currentColumn: Int) -> Unit,
        onFocused: (rowIndex: Int, itemIndex: Int) -> Unit
    ) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.section_title)
        private val count = view.findViewById<TextView>(R.id.tax_section_count)
        private val list = view.findViewById<RecyclerView>(R.id.section_list)
        private var rowIndex = 0
        /**
         * Card position waiting to receive focus, or NO_POSITION when nothing is pending; cleared
         * only after requestFocus succeeds.
         */
        private var pendingFocus = RecyclerView.NO_POSITION
        /**
         * The focus callback reads rowIndex when it fires, so it reports the row this holder is
         * currently bound to, not the row it was created for.
         */
        private val cards = TaxItemAdapter(
            onItemClick,
            { position, keyCode -> navigate(position, keyCode) },
            { itemIndex -> onFocused(rowIndex, itemIndex) }
        )

        init {
            title.typeface = NativeFonts.demiBold(view.context)
            list.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            // Right-to-left, so position 0 sits at the right edge of the rail.
            list.layoutDirection = View.LAYOUT_DIRECTION_RTL
            list.adapter = cards
            list.setRecycledViewPool(pool)
            list.itemAnimator = null
            list.clipChildren = false
            list.clipToPadding = false
            list.setPadding(view.context.dp(6), view.context.dp(5), view.context.dp(6), view.context.dp(5))
            list.addItemDecoration(RailSpaceDecoration(view.context.dp(6)))
            list.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(child: View) {
                    // Posted so the attempt runs after the child has attached; this is what
                    // completes a focusItem call whose target was not yet laid out.
                    child.post { tryFocus() }
                }

                override fun onChildViewDetachedFromWindow(child: View) = Unit
            })
        }

        fun bind(section: TaxSectionRow, index: Int) {
            // A recycled holder moved to a different row drops its pending focus, so a stale
            // request cannot pull focus into the wrong rail.
            if (rowIndex != index) pendingFocus = RecyclerView.NO_POSITION
            rowIndex = index
            // Any unrecognised key gets the last title in this mapping.
            title.text = when (section.key) {
                "category" -> "فیلم و سریال"
                "genre" -> "ژانر فیلم‌ها"
                "country" -> "کشورها"
                "genreseries" -> "ژانر سریال‌ها"
                else -> "زبان‌ها"
            }
            count.text = persianNumber(section.items.size)
            val effectiveWidth = if (availableWidth > 0) availableWidth else {
                itemView.resources.displayMetrics.widthPixels - itemView.context.dp(104)
            }
            // Fits about 5.2 cards across the width. Example: effectiveWidth 1200, with dp(12)
            // giving 18, yields (1182 / 5.2) - 18 = 209.3, truncated to 209 and raised to the
            // dp(110) result if smaller; the height passed next is 209 * 0.56 = 117.
            val exactWidth = (((effectiveWidth - itemView.context.dp(12)) / 5.2f) - itemView.context.dp(12))
                .toInt()
                .coerceAtLeast(itemView.context.dp(110))
            cards.submit(section.key, section.items, index, exactWidth, (exactWidth * 0.56f).toInt())
        }

        fun focusItem(position: Int) {
            if (cards.itemCount == 0) return
            // Out-of-range positions are clamped, so 12 on a 9-card rail becomes 8.
            pendingFocus = position.coerceIn(0, cards.itemCount - 1)
            if (tryFocus()) return
            // The card is not bound yet: scroll it into view and retry after the next frame; if
            // that also misses, the attach listener retries as the card appears.
            list.scrollToPosition(pendingFocus)
            list.post { tryFocus() }
        }

        private fun tryFocus(): Boolean {
            if (pendingFocus == RecyclerView.NO_POSITION) return false
            val itemView = list.findViewHolderForAdapterPosition(pendingFocus)?.itemView
            // Only an attached view may take focus; handled is false when the holder is missing,
            // detached or refuses focus.
            val handled = itemView?.takeIf { it.isAttachedToWindow }?.requestFocus() == true
            if (handled) pendingFocus = RecyclerView.NO_POSITION
            return handled
        }

        private fun navigate(position: Int, keyCode: Int): Boolean {
            // The D-pad UP, DOWN, LEFT and RIGHT key codes are consecutive, so this range covers
            // exactly those four; any other key returns false for the caller to handle.
            if (keyCode !in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) return false
            // A new key press cancels any older pending focus request.
            pendingFocus = RecyclerView.NO_POSITION
            val target = CategoryRailNavigation.target(position, cards.itemCount, keyCode)
            when (target) {
                CategoryRailNavigation.MENU -> (itemView.context as? MainActivity)?.openMenuFromContent()
                CategoryRailNavigation.DOWN -> onMoveSection(rowIndex, 1, position)
                CategoryRailNavigation.UP -> onMoveSection(rowIndex, -1, position)
                CategoryRailNavigation.STAY -> Unit
                else -> focusItem(target)
            }
            // Every direction key reports handled, including STAY.
            return true
        }

    }

}
