/*
 * Turns a fixed list of QueryItem into right-to-left poster cards inflated from one card layout,
 * each sized from the pixel values given to setItemSize. Those sizes are read when a holder is
 * created and again at every bind, so setItemSize has to run before the grid lays out. It does not
 * notify the adapter, so cards already bound keep their old size until they are bound again. Each
 * holder keeps the item and position from its latest bind and hands them to the click and focus
 * callbacks. Binding pulls year and rating out of the subtitle, passes them to MediaCardStyle and
 * loads the poster with the shared Coil ImageLoader.
 */
package com.daldeno.nativescreen.watchlist

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.dispose
import coil.request.ImageRequest

import com.daldeno.R
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.LibraryCardFocus
import com.daldeno.nativescreen.MediaCardStyle
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.querygrid.QueryItem
import com.google.android.material.card.MaterialCardView

internal class WatchlistAdapter(
    private val items: List<QueryItem>,
    private val imageLoader: ImageLoader,
    private val onItemClick: (QueryItem, Int) -> Unit,
    private val onItemFocus: (QueryItem, Int) -> Unit,
) : RecyclerView.Adapter<WatchlistAdapter.VH>() {

    init {
        // Stable ids come from QueryItem.id, so each item in the list needs a distinct id.
        setHasStableIds(true)
    }

    /**
     * These are pixel defaults that hold until setItemSize is called.
     */
    var itemWidthPx: Int = 240
        private set
    var itemHeightPx: Int = 360
        private set
    var posterWidthPx: Int = 240
        private set
    var posterHeightPx: Int = 360
        private set
    var metaHeightPx: Int = 52
        private set

    fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int, metaH: Int) {
        itemWidthPx = itemW
        itemHeightPx = itemH
        posterWidthPx = posterW
        posterHeightPx = posterH
        metaHeightPx = metaH
    }

    override fun getItemId(position: Int): Long = items[position].id

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_card_item, parent, false) as LinearLayout
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        root.clipChildren = false
        root.clipToPadding = false
        // The root gets RecyclerView.LayoutParams here because bind casts root.layoutParams to
        // that type.
        root.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
        return VH(root, onItemClick, onItemFocus)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position, itemWidthPx, itemHeightPx, posterWidthPx, posterHeightPx, imageLoader)
    }

    class VH(
        val root: LinearLayout,
        val onItemClick: (QueryItem, Int) -> Unit,
        val onItemFocus: (QueryItem, Int) -> Unit,
    ) : RecyclerView.ViewHolder(root) {
        private val cardOuter: View = root.findViewById(R.id.card_outer)
        private val cardBorder: View = root.findViewById(R.id.card_border)
        private val cardClip: View = root.findViewById(R.id.card_clip)
        private val frame: View = root.findViewById(R.id.card_frame)
        private val poster: ImageView = root.findViewById(R.id.card_image)
        private val cardBottomGrad: View = root.findViewById(R.id.card_bottom_grad)
        private val badgeStack: View = root.findViewById(R.id.badge_stack)
        private val badgeRating: TextView = root.findViewById(R.id.badge_rating)
        private val title: TextView = root.findViewById(R.id.card_title)
        private val metaRow: View = root.findViewById(R.id.card_meta_row)
        private val metaLeft: TextView = root.findViewById(R.id.card_meta_left)
        private val metaRight: TextView = root.findViewById(R.id.card_meta_right)
        /**
         * The corner radius is 10dp, for example 20px at density 2.
         */
        private val radiusPx = 10f * root.resources.displayMetrics.density
        /**
         * These stay null and 0 until the first bind. The click and focus listeners do nothing
         * while item is null, and otherwise they report whatever the latest bind stored.
         */
        private var item: QueryItem? = null
        private var index: Int = 0

        /**
         * This setup is done once per holder: card shape, right-to-left alignment and the
         * listeners. The listeners read item and index when the event fires, so they never need
         * re-registering on rebind.
         */
        init {
            cardBorder.visibility = View.GONE
            cardBottomGrad.visibility = View.VISIBLE
            badgeStack.visibility = View.GONE
            badgeRating.visibility = View.GONE
            (cardClip as? MaterialCardView)?.apply {
                radius = radiusPx
                setCardBackgroundColor(Color.TRANSPARENT)
                clipToOutline = true
            }
            root.layoutDirection = View.LAYOUT_DIRECTION_RTL
            title.gravity = Gravity.END
            title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            metaRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
            (metaRow as? LinearLayout)?.gravity = Gravity.END
            metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
            // Focus styling is applied on both gain and loss, but only a gain is reported to
            // onItemFocus.
            root.setOnFocusChangeListener { _, hasFocus ->
                LibraryCardFocus.apply(root, hasFocus)
                if (hasFocus) item?.let { onItemFocus(it, index) }
            }
            root.setOnClickListener {
                item?.let { onItemClick(it, index) }
            }
        }

        fun bind(
            queryItem: QueryItem,
            position: Int,
            itemW: Int,
            itemH: Int,
            posterW: Int,
            posterH: Int,
            loader: ImageLoader,
        ) {
            item = queryItem
            index = position
            // The root, poster containers, title and meta row are resized on every bind, since a
            // recycled holder may still carry sizes from before the last setItemSize.
            val rootLp = root.layoutParams as RecyclerView.LayoutParams
            rootLp.width = itemW
            rootLp.height = itemH
            root.layoutParams = rootLp

            cardClip.layoutParams = cardClip.layoutParams.apply { width = posterW; height = posterH }
            cardOuter.layoutParams = cardOuter.layoutParams.apply { width = posterW; height = posterH }
            frame.layoutParams = frame.layoutParams.apply { width = posterW; height = posterH }
            // The poster needs a FrameLayout parent and the title and meta row a LinearLayout
            // parent, or these casts throw.
            poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
                width = posterW
                height = posterH
            }
            title.layoutParams = (title.layoutParams as LinearLayout.LayoutParams).apply { width = posterW }
            metaRow.layoutParams = (metaRow.layoutParams as LinearLayout.LayoutParams).apply { width = posterW }

            // Visibility is reset on every bind so a recycled holder starts from the same state.
            // The meta row stays hidden, and year and rating go to MediaCardStyle instead.
            cardBottomGrad.visibility = View.VISIBLE
            badgeStack.visibility = View.GONE
            metaRow.visibility = View.GONE
            val (year, rating) = splitMeta(queryItem.subtitle)
            MediaCardStyle.bind(root, queryItem.title, year, rating)
            // Focus styling is re-applied for the current focus state, since a recycled card may
            // still show the look of its previous item.
            LibraryCardFocus.apply(root, root.hasFocus(), false)

            val url = queryItem.poster
            if (!url.isNullOrBlank()) {
                // The request is sized to the poster's pixel box, with hardware bitmaps and
                // crossfade turned off.
                val request = ImageRequest.Builder(poster.context)
                    .data(url)
                    .target(poster)
                    .size(posterW, posterH)
                    .allowHardware(false)
                    .crossfade(false)
                    .build()
                loader.enqueue(request)
            } else {
                // Cancels a request still loading for the previous item and clears any poster left
                // from a recycled holder when the item has no URL.
                poster.dispose()
                poster.setImageDrawable(null)
            }
        }

        // Pulls the year and IMDB rating out of the subtitle text.
        private fun splitMeta(subtitle: String?): Pair<String?, String?> {
            if (subtitle.isNullOrBlank()) return null to null
            // For a subtitle containing "IMDB: 7.8" the rating is "7.8". The year takes the first
            // four digits after its label. Either value is null when its pattern is not found.
            val year = Regex("""سال\s*:\s*([0-9]{4})""").find(subtitle)?.groupValues?.getOrNull(1)
            val rating = Regex("""IMDB\s*:\s*([0-9.]+)""").find(subtitle)?.groupValues?.getOrNull(1)
            return year to rating
        }

        private fun setRatingText(rate: String?) {
            if (rate.isNullOrBlank()) {
                badgeRating.visibility = View.GONE
                return
            }
            val full = "$rate/10"
            val spannable = SpannableString(full)
            val slash = full.indexOf('/')
            if (slash >= 0) {
                spannable.setSpan(
                    RelativeSizeSpan(0.65f),
                    slash,
                    full.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            NativeFonts.latinBold(itemView.context)?.let { badgeRating.typeface = it }
            badgeRating.text = LatinMetadata.text(spannable)
            badgeRating.visibility = View.VISIBLE
        }
    }
}
