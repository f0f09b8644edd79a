/*
 * Shows watch-history items as fixed-size focusable cards in a RecyclerView. The adapter holds
 * card and poster sizes from setItemSize and passes them into each bind. bind resizes the card's
 * nested views, fills in the title, the season and part line and the watched percentage, scales
 * the progress bar and queues a poster load on the given ImageLoader. Focus and clicks on a card
 * report the current item and its position through the adapter's two callbacks.
 */
package com.daldeno.nativescreen.history

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.LibraryCardFocus
import com.daldeno.nativescreen.NativeFonts
import com.google.android.material.card.MaterialCardView

internal class HistoryAdapter(
    private val items: List<HistoryItem>,
    private val imageLoader: ImageLoader,
    private val onItemClick: (HistoryItem, Int) -> Unit,
    private val onItemFocus: (HistoryItem, Int) -> Unit,
) : RecyclerView.Adapter<HistoryAdapter.VH>() {

    init {
        // Stable ids come from getItemId, which returns each item's own id, so items are expected
        // to have distinct ids.
        setHasStableIds(true)
    }

    /**
     * Defaults in pixels, used until setItemSize is called.
     */
    var itemWidthPx: Int = 280
        private set
    var itemHeightPx: Int = 160
        private set
    var posterWidthPx: Int = 280
        private set
    var posterHeightPx: Int = 160
        private set

    /**
     * Only stores the values. They reach views created or bound after this call, and nothing here
     * asks the list to rebind.
     */
    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
    }

    override fun getItemId(position: Int): Long = items[position].id

    /**
     * Listeners are set once in init. They read item and index, which every bind replaces, so a
     * recycled card always reports the item it currently shows.
     */
    class VH(
        val root: FrameLayout,
        val onItemClick: (HistoryItem, Int) -> Unit,
        val onItemFocus: (HistoryItem, Int) -> Unit,
    ) : RecyclerView.ViewHolder(root) {
        private val cardOuter = root.findViewById<View>(R.id.card_outer)
        private val cardBorder = root.findViewById<View>(R.id.card_border)
        private val cardClip = root.findViewById<View>(R.id.card_clip)
        private val frame = root.findViewById<View>(R.id.card_frame)
        private val poster = root.findViewById<ImageView>(R.id.card_image)
        private val title = root.findViewById<TextView>(R.id.card_title)
        private val progressFill = root.findViewById<View>(R.id.progress_fill)
        private val detail = root.findViewById<TextView>(R.id.history_card_detail)
        private val progressLabel = root.findViewById<TextView>(R.id.history_card_progress)
        private val playIcon = root.findViewById<View>(R.id.card_play)

        /**
         * Null until the first bind, and the click and focus listeners do nothing while it is
         * null.
         */
        private var item: HistoryItem? = null
        private var index: Int = 0

        init {
            val radius = root.resources.displayMetrics.density * 8f
            // The border view is hidden. Corner rounding and the dark fill apply only when the
            // clip view is a MaterialCardView.
            cardBorder.visibility = View.GONE
            (cardClip as? MaterialCardView)?.also { card ->
                card.radius = radius
                card.setCardBackgroundColor(0xFF181818.toInt())
                card.clipToOutline = true
            }
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            title.gravity = Gravity.RIGHT
            title.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            title.typeface = NativeFonts.medium(root.context)
            detail.typeface = NativeFonts.medium(root.context)
            progressLabel.typeface = NativeFonts.medium(root.context)
            // On focus the card takes its focused look, shows the play icon and reports the item.
            // Losing focus hides the icon again.
            root.setOnFocusChangeListener { _, hasFocus ->
                LibraryCardFocus.apply(root, hasFocus)
                playIcon.visibility = if (hasFocus) View.VISIBLE else View.GONE
                if (hasFocus) item?.let { onItemFocus(it, index) }
            }
            root.setOnClickListener { item?.let { onItemClick(it, index) } }
        }

        fun bind(
            historyItem: HistoryItem,
            position: Int,
            itemW: Int,
            itemH: Int,
            posterW: Int,
            posterH: Int,
            loader: ImageLoader,
        ) {
            item = historyItem
            index = position

            // onCreateViewHolder gives RecyclerView.LayoutParams, so this cast holds for views
            // this adapter creates.
            val rootLp = root.layoutParams as RecyclerView.LayoutParams
            rootLp.width = itemW
            rootLp.height = itemH
            root.layoutParams = rootLp

            // The clip and outer views span the full item height, while the frame and poster take
            // only the poster height and leave room for the text below.
            cardClip.layoutParams = cardClip.layoutParams.apply {
                width = posterW
                height = itemH
            }
            cardOuter.layoutParams = cardOuter.layoutParams.apply {
                width = posterW
                height = itemH
            }
            frame.layoutParams = frame.layoutParams.apply {
                width = posterW
                height = posterH
            }
            poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
                width = posterW
                height = posterH
            }

            title.text = LatinMetadata.text(historyItem.title)
            // Out-of-range values are clamped: 130 shows 100 and -5 shows 0.
            val pct = historyItem.progress.coerceIn(0, 100)
            progressLabel.text = "$pct٪ تماشا شده"
            // The line appears only when both season and part are positive; an empty line is
            // hidden.
            detail.text = if (historyItem.season > 0 && historyItem.part > 0) "فصل ${historyItem.season}، قسمت ${historyItem.part}" else ""
            detail.isGone = detail.text.isEmpty()
            // A recycled card may already hold focus, so the icon and focus look follow the
            // current focus state. They are applied without animation on rebind.
            playIcon.visibility = if (root.hasFocus()) View.VISIBLE else View.GONE

            // Empty parts are left out, so a card with no season line reads as title and progress
            // only.
            root.contentDescription = listOf(historyItem.title, detail.text, progressLabel.text)
                .filter { s -> s.isNotEmpty() }
                .joinToString("، ")

            LibraryCardFocus.apply(root, root.hasFocus(), animate = false)

            // With the pivot at the left edge, the bar shrinks toward it; progress 40 gives scale
            // 0.4.
            progressFill.pivotX = 0f
            progressFill.scaleX = historyItem.progress.coerceIn(0, 100) / 100f

            val thumb = historyItem.thumb
            if (!thumb.isNullOrBlank()) {
                // The request asks for the poster's exact size, with hardware bitmaps and
                // crossfade turned off.
                loader.enqueue(
                    ImageRequest.Builder(poster.context)
                        .data(thumb)
                        .target(poster)
                        .size(posterW, posterH)
                        .allowHardware(false)
                        .crossfade(false)
                        .build(),
                )
            } else {
                // Clearing the image keeps a recycled card from showing the previous item's
                // poster.
                poster.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Inflated without attaching to the parent. The layout params set below take their size
        // from the adapter's current values.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.history_card_item, parent, false) as FrameLayout
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.clipChildren = false
        v.clipToPadding = false
        v.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        return VH(v, onItemClick, onItemFocus)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(
            items[position],
            position,
            itemWidthPx,
            itemHeightPx,
            posterWidthPx,
            posterHeightPx,
            imageLoader,
        )
    }

    override fun getItemCount(): Int = items.size
}
