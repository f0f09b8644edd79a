package com.daldeno.nativescreen.home

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.MediaCardStyle
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.google.android.material.card.MaterialCardView

/**
 * Heterogeneous row adapter: a horizontal RecyclerView that renders a
 * normal media tile for [RowItem.Item] and a tinted gradient "مشاهده
 * همه" tile for [RowItem.More].
 */
internal class HomeRowItemAdapter(
    private val dims: HomeDimens,
    private val isSlider: Boolean,
    private var isWide: Boolean,
    private var isSeriesContext: Boolean = false,
    private val onItemFocused: ((HomeItem) -> Unit)?,
    private val onItemClicked: (HomeItem) -> Unit,
    private var onOpenQuery: ((title: String, params: String) -> Unit)?,
    private val onRequestUp: (() -> Unit)?,
    private val onRequestDown: (() -> Unit)?,
) : ListAdapter<RowItem, HomeRowItemAdapter.VH>(RowDiff()) {

    // Ids that already played their one-shot entrance for the current list
    // — see NativeScreenMotion.animateItemEntranceIfNeeded.
    private val animatedIds = HashSet<Long>()

    init {
        // Stable ids must be set before any observer is registered, so this is done at
        // construction.
        setHasStableIds(true)
    }

    /**
     * Ids come from RowItem.id, so Item and More ids must not collide within one list. Otherwise
     * stable ids and the diff would confuse the two tiles.
     */
    override fun getItemId(position: Int): Long = getItem(position).id

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is RowItem.More) TYPE_MORE else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Both view types inflate the same layout. The More content is added later into the frame
        // by the holder.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.home_card_item, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.bind(item, dims, isSlider, isWide, isSeriesContext, onItemFocused, onItemClicked, onOpenQuery, onRequestUp, onRequestDown)
        // A recycled slider tile is reset to its resting state; normal,
        // non-slider rows animate a one-shot tile entrance the first time
        // each id binds.
        if (isSlider) {
            NativeScreenMotion.resetView(holder.itemView)
        } else {
            // The 10 is passed straight to the entrance helper together with the position.
            // animatedIds is what keeps each id to a single play.
            NativeScreenMotion.animateItemEntranceIfNeeded(holder.itemView, animatedIds, item.id, position, 10)
        }
    }

    /**
     * @param sParams query params baked into a trailing [RowItem.More]
     *  tile. Only consulted for non-slider rows and a non-blank [title];
     *  [title] is also used as the tile's label.
     */
    fun submitItems(items: List<HomeItem>, sParams: String? = null, title: String? = null) {
        // Build the full list in one pass so a trailing MORE tile is part
        // of the same submitList.
        val rows: MutableList<RowItem> = ArrayList(items.size + 1)
        for (item in items) rows.add(RowItem.Item(item))
        // A More tile needs all three: a non-slider row, non-null params and a non-blank title. If
        // any is missing, only the items are submitted.
        if (!isSlider && sParams != null && !title.isNullOrBlank()) {
            rows.add(RowItem.More(title = title, params = sParams))
        }
        // A new list replays the entrance animation for every tile.
        animatedIds.clear()
        submitList(rows)
    }

    /**
     * Updates tile shape / interaction config; existing tiles are redrawn
     * only when the shape or series context changed.
     */
    fun updateConfig(
        isWide: Boolean,
        isSeriesContext: Boolean,
        onOpenQuery: ((title: String, params: String) -> Unit)?,
    ) {
        // Both flags are compared against the old values before they are overwritten, so a call
        // that changes nothing causes no rebind.
        val layoutChanged = this.isWide != isWide
        val seriesChanged = this.isSeriesContext != isSeriesContext
        this.isWide = isWide
        this.isSeriesContext = isSeriesContext
        // The new callback is stored but not pushed into bound tiles. Their click listeners hold
        // the callback from their last bind until they are rebound.
        this.onOpenQuery = onOpenQuery
        // A shape or series change rebinds every tile so sizes, image variant and badges follow
        // the new flags. An empty list skips the notify.
        if ((layoutChanged || seriesChanged) && itemCount > 0) {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    private class RowDiff : DiffUtil.ItemCallback<RowItem>() {
        /**
         * Identity is the id alone. Content changes on the same id rebind in place rather than
         * insert or remove.
         */
        override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem) = oldItem == newItem
    }

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Browse card content (`home_rail_more`), inflated lazily into the
        // frame only for a More tile.
        private var browseContent: View? = null

        private val cardOuter = itemView.findViewById<View>(R.id.card_outer)
        private val cardBorder = itemView.findViewById<View>(R.id.card_border)
        private val cardClip = itemView.findViewById<MaterialCardView>(R.id.card_clip)
        private val frame = itemView.findViewById<View>(R.id.card_frame)
        private val image = itemView.findViewById<ImageView>(R.id.card_image)
        private val title = itemView.findViewById<TextView>(R.id.card_title)
        private val metaRow = itemView.findViewById<LinearLayout>(R.id.card_meta_row)
        private val metaLeft = itemView.findViewById<TextView>(R.id.card_meta_left)
        private val metaRight = itemView.findViewById<TextView>(R.id.card_meta_right)
        private val moreOverlay = itemView.findViewById<TextView>(R.id.card_more)
        private val badgeStack = itemView.findViewById<View>(R.id.badge_stack)
        private val badgeEpisode = itemView.findViewById<TextView>(R.id.badge_episode)
        private val badgeSeason = itemView.findViewById<TextView>(R.id.badge_season)
        private val badgeRating = itemView.findViewById<TextView>(R.id.badge_rating)
        private val cardBottomGrad = itemView.findViewById<View>(R.id.card_bottom_grad)

        init {
            cardClip.clipToOutline = true
        }

        private fun showBrowseCard(label: String) {
            // The browse view is inflated at most once per holder and reused. An Item bind only
            // hides it.
            if (browseContent == null) {
                browseContent = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.home_rail_more, frame as ViewGroup, false)
                frame.addView(browseContent)
            }
            browseContent?.visibility = View.VISIBLE
            browseContent?.findViewById<TextView>(R.id.rail_more_section)?.text = label
            itemView.contentDescription = "مشاهده همه، $label"
            // Uses the current focus so that a rebind while focused keeps the focused look.
            styleBrowseCard(itemView.hasFocus())
        }

        /**
         * Focus-state styling for the browse card, used both on first
         * paint and on live focus changes.
         */
        private fun styleBrowseCard(focused: Boolean) {
            // Focus changes can arrive before the browse view exists, so nothing is styled until
            // it is inflated.
            if (browseContent == null) return
            val metrics = itemView.resources.displayMetrics

            // Cancels any focus scale animation left on the outer card and hides the border, so
            // the browse tile never shows a zoomed or outlined state.
            cardOuter.animate().cancel()
            cardOuter.scaleX = 1f
            cardOuter.scaleY = 1f
            cardBorder.visibility = View.GONE

            val topColor = if (focused) 0xFF282319.toInt() else 0xFF1A1A18.toInt()
            val botColor = if (focused) 0xFF15130F.toInt() else 0xFF101010.toInt()
            frame.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(topColor, botColor),
            )

            // The !! relies on the null check at the top of this method.
            val iconBg = browseContent!!.findViewById<ImageView>(R.id.rail_more_icon)
            iconBg.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (focused) 0xFFFFC64B.toInt() else 0xFF30291B.toInt())
            }
            iconBg.setColorFilter(if (focused) 0xFF17130A.toInt() else 0xFFFFC64B.toInt())
            // Nudge the icon left while focused.
            iconBg.animate()
                .translationX(if (focused) -3 * metrics.density else 0f)
                .setDuration(150L)
                .start()

            browseContent!!.findViewById<TextView>(R.id.rail_more_label)
                .setTextColor(if (focused) 0xFFFFD787.toInt() else 0xFFEAE8E1.toInt())
        }

        /**
         * Moves focus to the tile at [targetPos] in this row, scrolling it
         * into view first and retrying a few frames if its holder is not
         * laid out yet.
         */
        private fun focusRowSibling(
            parent: RecyclerView,
            targetPos: Int,
            attempt: Int = 0,
        ) {
            if (targetPos == RecyclerView.NO_POSITION) return
            val count = parent.adapter?.itemCount ?: return
            if (targetPos !in 0 until count) return

            val held = parent.findViewHolderForAdapterPosition(targetPos)
            if (held != null) {
                held.itemView.requestFocus()
                return
            }

            // The holder for an off-screen position does not exist yet. Scrolling creates it on
            // the next layout, and the post runs after that layout.
            parent.scrollToPosition(targetPos)
            parent.post {
                val now = parent.findViewHolderForAdapterPosition(targetPos)
                when {
                    now != null -> now.itemView.requestFocus()
                    // Gives up quietly after six extra frames, so at most seven lookups are made.
                    // After that the key press has already been consumed and focus stays put.
                    attempt < 6 -> focusRowSibling(parent, targetPos, attempt + 1)
                }
            }
        }

        /**
         * Horizontal D-pad traversal inside this row, with LEFT/RIGHT
         * remapped for RTL layouts. At either end the key is still
         * consumed so focus stays in the row.
         */
        private fun handleHorizontalEdge(parent: RecyclerView, keyCode: Int): Boolean {
            val pos = bindingAdapterPosition
            val count = parent.adapter?.itemCount ?: return false
            if (pos == RecyclerView.NO_POSITION || count <= 0) return false
            val rtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val delta = when (keyCode) {
                // In RTL, LEFT moves to the next adapter position. For example, at pos 3 LEFT
                // targets 4, while in LTR it targets 2.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (rtl) 1 else -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (rtl) -1 else 1
                else -> return false
            }
            val target = pos + delta
            if (target in 0 until count) {
                focusRowSibling(parent, target)
            }
            // Returns true even when the target is past either end, so focus never leaves the row
            // sideways.
            return true
        }

        fun bind(
            item: RowItem,
            dims: HomeDimens,
            isSlider: Boolean,
            isWide: Boolean,
            isSeriesContext: Boolean,
            onItemFocused: ((HomeItem) -> Unit)?,
            onItemClicked: (HomeItem) -> Unit,
            onOpenQuery: ((title: String, params: String) -> Unit)?,
            onRequestUp: (() -> Unit)?,
            onRequestDown: (() -> Unit)?,
        ) {
            // A recycled holder may come from either tile type, so the key, click and focus
            // listeners are replaced on every bind.
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            cardBorder.visibility = View.GONE
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The parent is read at key time, so a detached view yields null and
                    // horizontal keys are not consumed.
                    val recycler = itemView.parent as? RecyclerView
                    when (keyCode) {
                        // UP and DOWN are always consumed, even with no callback, so vertical
                        // movement between rows is left entirely to the caller.
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            onRequestUp?.invoke()
                            return@setOnKeyListener true
                        }
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            onRequestDown?.invoke()
                            return@setOnKeyListener true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT,
                        -> {
                            // If the holder has no position or the row is empty, the key falls
                            // through to default focus search.
                            if (recycler != null && handleHorizontalEdge(recycler, keyCode)) {
                                return@setOnKeyListener true
                            }
                        }
                    }
                }
                // Key-up events and other keys go on to default handling.
                false
            }
            // Reset any scale a still-running focus animation left behind
            // before binding this recycled holder to a new item.
            cardOuter.scaleX = 1f
            cardOuter.scaleY = 1f

            // Reset every element this VH might have hidden or restyled
            // for a previous item before binding fresh content.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            // Keeps the current typeface if the demiBold font is unavailable.
            title.typeface = NativeFonts.demiBold(itemView.context) ?: title.typeface
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE
            cardBottomGrad.visibility = View.GONE

            // Sliders paint full-slide backdrops; other rows use wide or
            // poster tiles.
            val density = itemView.resources.displayMetrics.density
            // Slider size wins over the wide flag. Tiles are otherwise sized by isWide.
            val w = when {
                isSlider -> dims.sliderW
                isWide -> dims.wideW
                else -> dims.posterW
            }
            val h = when {
                isSlider -> dims.sliderH
                isWide -> dims.wideH
                else -> dims.posterH
            }
            // cardOuter + cardClip + frame + image all share the tile size.
            cardClip.layoutParams = cardClip.layoutParams.apply { width = w; height = h }
            cardOuter.layoutParams = cardOuter.layoutParams.apply { width = w; height = h }
            frame.layoutParams = frame.layoutParams.apply { width = w; height = h }
            image.layoutParams = image.layoutParams.apply { width = w; height = h }
            // Pin title and meta row to the tile width so text stays
            // inside its own tile.
            title.layoutParams = title.layoutParams.apply { width = w }
            metaRow.layoutParams = metaRow.layoutParams.apply { width = w }

            when (item) {
                is RowItem.More -> {
                    // Reused view — must explicitly clear anything an
                    // Item tile may have set on a previous bind.
                    moreOverlay.visibility = View.GONE
                    // INVISIBLE rather than GONE keeps the image's space, so the tile keeps its
                    // full size around the browse content.
                    image.visibility = View.INVISIBLE
                    title.visibility = View.GONE
                    metaRow.visibility = View.GONE
                    // The year view is looked up directly because the holder keeps no field for
                    // it.
                    itemView.findViewById<View>(R.id.card_year).visibility = View.GONE
                    cardClip.setCardBackgroundColor(0x00000000)
                    cardBottomGrad.visibility = View.GONE

                    showBrowseCard(item.title)

                    itemView.setOnClickListener { onOpenQuery?.invoke(item.title, item.params) }
                    itemView.setOnFocusChangeListener { _, hasFocus -> styleBrowseCard(hasFocus) }
                }
                is RowItem.Item -> {
                    browseContent?.visibility = View.GONE
                    // Replaces the gradient a previous More bind put on the frame.
                    frame.setBackgroundColor(0xFF171717.toInt())

                    moreOverlay.visibility = View.GONE
                    image.visibility = View.VISIBLE
                    cardClip.setCardBackgroundColor(0x00000000)

                    val data = item.data
                    // Slider tiles never use the wide image variant.
                    val imgUrl = if (isSlider) pickImg(data, false) else pickImg(data, isWide)
                    // A blank URL clears the image so a recycled tile does not show the previous
                    // poster.
                    if (!imgUrl.isNullOrBlank()) {
                        // Hardware bitmaps are disabled and decoding is sized to the tile's w×h in
                        // pixels.
                        val request = ImageRequest.Builder(image.context).data(imgUrl).target(image)
                            .crossfade(false).allowHardware(false)
                            .size(w, h)
                            .build()
                        Coil.imageLoader(image.context).enqueue(request)
                    } else {
                        // A still-loading request for the previous item is cancelled first.
                        image.dispose()
                        image.setImageDrawable(null)
                    }

                    // Falls back to faName, then to an empty title.
                    val displayTitle = data.title ?: data.faName ?: ""
                    val release = data.release

                    // The meta row stays hidden; the title and bottom
                    // gradient are shown and styled by MediaCardStyle.
                    title.visibility = View.VISIBLE
                    metaRow.visibility = View.GONE
                    cardBottomGrad.visibility = View.VISIBLE
                    MediaCardStyle.bind(itemView, displayTitle, release, data.imdbRate)

                    if (isSlider) {
                        badgeRating.visibility = View.GONE
                        itemView.findViewById<View>(R.id.card_year).visibility = View.GONE
                        // Set after MediaCardStyle.bind so the smaller slider title size overrides
                        // its styling.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                    }

                    // Blank season or part values are dropped. For example, season "2" and part
                    // "5" give "فصل 2 · قسمت 5", while season only gives "فصل 2".
                    val season = data.season?.takeIf { it.isNotBlank() }?.let { "فصل $it" }
                    val part = data.part?.takeIf { it.isNotBlank() }?.let { "قسمت $it" }
                    val meta = listOfNotNull(season, part).joinToString(" · ")
                    badgeSeason.visibility = View.GONE
                    badgeEpisode.text = meta
                    badgeEpisode.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE
                    // The badge stack shows only on wide tiles. Poster tiles keep meta text but
                    // hide its container.
                    badgeStack.visibility = if (isWide && meta.isNotEmpty()) View.VISIBLE else View.GONE

                    itemView.setOnClickListener { onItemClicked(data) }
                    itemView.setOnFocusChangeListener { _, hasFocus ->
                        MediaCardStyle.focus(itemView, hasFocus)
                        if (hasFocus) onItemFocused?.invoke(data)
                    }
                }
            }
        }
    }

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_MORE = 1
    }
}
