/*
 * Shows a fixed list of QueryItem as right-to-left poster cards inflated from home_card_item, with
 * card and poster sizes in pixels given through setItemSize. onCreateViewHolder applies the item
 * size to each new view, and VH.bind applies every size again on each bind, so a recycled holder
 * picks up the sizes in effect at that moment. Each holder keeps the item and position from its
 * last bind; its click and focus listeners, set once, read those fields and forward them to the
 * adapter's callbacks. Posters load through the shared Coil ImageLoader, and entrance animation is
 * delegated to NativeScreenMotion with a set of item ids.
 */
package com.daldeno.nativescreen.querygrid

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
import com.daldeno.nativescreen.MediaCardStyle
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion
import com.google.android.material.card.MaterialCardView

/**
 * Adapter for the query grid's poster cards.
 */
internal class QueryGridAdapter(
  private val items: List<QueryItem>,
  private val imageLoader: ImageLoader,
  private val onItemClick: (QueryItem, Int) -> Unit,
  private val onItemFocus: (QueryItem, Int) -> Unit,
) : RecyclerView.Adapter<QueryGridAdapter.VH>() {

  /**
   * Shared set of item ids passed to NativeScreenMotion on every bind, keyed by id rather than
   * position; only clearEntranceAnimationState empties it.
   */
  private val animatedIds = HashSet<Long>()

  /**
   * Stable ids come from QueryItem.id in getItemId, so ids in items should be unique for
   * RecyclerView to track items correctly.
   */
  init { setHasStableIds(true) }

  /**
   * Pixel defaults used until setItemSize is called; they are read when a holder is created and
   * again on every bind.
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

  /**
   * Only stores the values and does not notify the adapter, so cards already bound keep their old
   * size until they are bound again.
   */
  fun setItemSize(itemW: Int, itemH: Int, posterW: Int, posterH: Int, metaH: Int) {
    itemWidthPx = itemW
    itemHeightPx = itemH
    posterWidthPx = posterW
    posterHeightPx = posterH
    metaHeightPx = metaH
  }


  override fun getItemId(position: Int): Long = items[position].id

  override fun getItemCount(): Int = items.size

  fun clearEntranceAnimationState() {
    animatedIds.clear()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
    val ctx = parent.context
    val view = LayoutInflater.from(ctx).inflate(R.layout.home_card_item, parent, false) as LinearLayout
    view.isFocusable = true
    view.isFocusableInTouchMode = true
    view.clipChildren = false
    view.clipToPadding = false
    // Starting size only; bind resets the width and height on every bind.
    view.layoutParams = RecyclerView.LayoutParams(itemWidthPx, itemHeightPx)
    return VH(view, onItemClick, onItemFocus)
  }

  override fun onBindViewHolder(holder: VH, position: Int) {
    val item = items[position]
    holder.bind(item, position, itemWidthPx, itemHeightPx, posterWidthPx, posterHeightPx, imageLoader)
    // Runs after bind on every bind, passing the item id and the shared set so NativeScreenMotion
    // decides whether this card animates.
    NativeScreenMotion.animateItemEntranceIfNeeded(holder.itemView, animatedIds, item.id, position)
  }

  class VH(
    val root: LinearLayout,
    val onItemClick: (QueryItem, Int) -> Unit,
    val onItemFocus: (QueryItem, Int) -> Unit,
  ) : RecyclerView.ViewHolder(root) {

    /**
     * Written by bind and read by the listeners from init; item is null before the first bind, so
     * clicks and focus gains before then are ignored.
     */
    private var item: QueryItem? = null
    private var index: Int = 0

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

    init {
      // 10dp corner radius in pixels, e.g. 20px at density 2.0.
      val radiusPx = 10f * root.resources.displayMetrics.density
      cardBorder.visibility = View.GONE
      cardBottomGrad.visibility = View.VISIBLE
      badgeStack.visibility = View.GONE
      badgeRating.visibility = View.GONE

      (cardClip as? MaterialCardView)?.apply {
        radius = radiusPx
        setCardBackgroundColor(0)
        clipToOutline = true
      }

      // Lays the card out right to left and aligns the title and both meta texts to the end edge.
      root.layoutDirection = View.LAYOUT_DIRECTION_RTL
      title.gravity = Gravity.END
      title.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      metaRow.layoutDirection = View.LAYOUT_DIRECTION_RTL
      (metaRow as? LinearLayout)?.gravity = Gravity.END
      metaLeft.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
      metaRight.textAlignment = View.TEXT_ALIGNMENT_VIEW_END

      // Focus changes restyle the card both ways, but the callback fires only when focus is gained
      // and an item is bound.
      root.setOnFocusChangeListener { _, hasFocus ->
        MediaCardStyle.focus(root, hasFocus)
        val current = item
        if (hasFocus && current != null) onItemFocus(current, index)
      }
      root.setOnClickListener {
        val current = item
        if (current != null) onItemClick(current, index)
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

      (root.layoutParams as RecyclerView.LayoutParams).apply {
        width = itemW
        height = itemH
        root.layoutParams = this
      }
      // The outer card, clip, frame and image all take posterW by posterH so their edges line up.
      cardClip.layoutParams = cardClip.layoutParams.apply {
        width = posterW
        height = posterH
      }
      cardOuter.layoutParams = cardOuter.layoutParams.apply {
        width = posterW
        height = posterH
      }
      frame.layoutParams = frame.layoutParams.apply {
        width = posterW
        height = posterH
      }
      poster.layoutParams = (poster.layoutParams as FrameLayout.LayoutParams).apply {
        width = posterW
        height = posterH
      }
      // Title and meta row are limited to the poster width, not the full item width.
      title.layoutParams = (title.layoutParams as LinearLayout.LayoutParams).apply { width = posterW }
      metaRow.layoutParams = (metaRow.layoutParams as LinearLayout.LayoutParams).apply { width = posterW }

      // Visibility is reset on each bind because a recycled holder may carry state from its
      // previous item; the meta row starts hidden before MediaCardStyle.bind gets the meta values.
      cardBottomGrad.visibility = View.VISIBLE
      badgeStack.visibility = View.GONE
      metaRow.visibility = View.GONE

      // For subtitle "IMDB: 7.8" with no year label the pair is (null, "7.8"); a blank or null
      // subtitle gives (null, null).
      val meta = splitMeta(queryItem.subtitle)
      MediaCardStyle.bind(root, queryItem.title, meta.first, meta.second)

      val imageUrl = queryItem.poster
      if (!imageUrl.isNullOrBlank()) {
        val request = ImageRequest.Builder(poster.context)
          .data(imageUrl)
          .target(poster)
          .size(itemW, posterH)
          .allowHardware(false)
          .crossfade(false)
          .build()
        loader.enqueue(request)
      } else {
        // Cancels a request still loading for the previous item and clears the image left by a
        // recycled holder when this item has no poster.
        poster.dispose()
        poster.setImageDrawable(null)
      }
    }

    private fun splitMeta(subtitle: String?): Pair<String?, String?> {
      if (subtitle.isNullOrBlank()) return Pair(null, null)
      // Only the first match counts; the year must be exactly four ASCII digits after the label
      // and colon, with optional spaces around the colon.
      val year = Regex("""سال\s*:\s*([0-9]{4})""").find(subtitle)?.groupValues?.getOrNull(1)
      val rating = Regex("""IMDB\s*:\s*([0-9.]+)""").find(subtitle)?.groupValues?.getOrNull(1)
      return Pair(year, rating)
    }

    private fun setRatingText(rate: String?) {
      if (rate.isNullOrBlank()) {
        badgeRating.visibility = View.GONE
        return
      }

      val text = "$rate/10"
      val spannable = SpannableString(text)
      val slash = text.indexOf('/')
      if (slash >= 0) {
        spannable.setSpan(
          RelativeSizeSpan(0.65f),
          slash,
          text.length,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
      badgeRating.typeface = NativeFonts.latinBold(itemView.context) ?: badgeRating.typeface
      badgeRating.text = LatinMetadata.text(spannable)
      badgeRating.visibility = View.VISIBLE
    }
  }
}
