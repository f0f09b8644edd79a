/*
 * Binds a horizontal list of category cards for a TV screen and routes each card's focus, key and
 * click events back through caller-supplied callbacks. submit replaces the whole list together
 * with the shared section key, row index and card size, then rebinds everything. Each holder sets
 * its focus and key listeners once, and every bind refreshes the callbacks and index those
 * listeners read. Cards in the "country" and "language" sections are drawn as fixed-height text
 * boxes with no image, while the rest show an image. Gaining or losing focus restyles the border
 * and title colour and scales image cards.
 */
package com.daldeno.nativescreen.taxtv

import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.google.android.material.card.MaterialCardView

/**
 * onNavigate's Boolean result becomes the key listener's result, so returning true consumes the
 * DPAD key.
 */
class TaxItemAdapter(
    private val onItemClick: (sectionKey: String, item: TaxTvItem, row: Int, col: Int) -> Unit,
    private val onNavigate: (absoluteIndex: Int, keyCode: Int) -> Boolean,
    private val onFocused: (absoluteIndex: Int) -> Unit,
) : RecyclerView.Adapter<TaxItemAdapter.ItemVH>() {

    /**
     * These four values are shared by every card in the list; rowIndex stays -1 until submit is
     * first called.
     */
    private var sectionKey: String = ""
    private var rowIndex: Int = -1
    private var cardW: Int = 0
    private var cardH: Int = 0
    private val items = mutableListOf<TaxTvItem>()

    init {
        // Ids are the hash of makeItemKey for the item at that position; getOrNull passes null
        // when the position is out of range.
        setHasStableIds(true)
    }

    fun submit(sectionKey: String, items: List<TaxTvItem>, rowIndex: Int, cardW: Int, cardH: Int) {
        this.sectionKey = sectionKey
        this.rowIndex = rowIndex
        this.cardW = cardW
        this.cardH = cardH
        this.items.clear()
        this.items.addAll(items)
        // A full refresh is used because the section, card size and item count can all change in
        // one call.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long = makeItemKey(items.getOrNull(position)).hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tax_card_item, parent, false)
        return ItemVH(view)
    }

    override fun onBindViewHolder(holder: ItemVH, position: Int) {
        holder.bind(sectionKey, rowIndex, items[position], position, cardW, cardH, onItemClick, onNavigate, onFocused)
    }

    override fun getItemCount(): Int = items.size

    class ItemVH(view: View) : RecyclerView.ViewHolder(view) {
        private val cardOuter = view.findViewById<View>(R.id.card_outer)
        private val cardBorder = view.findViewById<View>(R.id.card_border)
        private val cardClip = view.findViewById<MaterialCardView>(R.id.card_clip)
        private val frame = view.findViewById<View>(R.id.card_frame)
        private val image = view.findViewById<ImageView>(R.id.card_image)
        private val overlayTitle = view.findViewById<TextView>(R.id.card_more)
        private val countText = view.findViewById<TextView>(R.id.tax_card_count)
        private val cardBottomGrad = view.findViewById<View>(R.id.card_bottom_grad)
        /**
         * These fields are filled in on each bind because the listeners set in init capture the
         * holder, not one item.
         */
        private var onNavigate: ((Int, Int) -> Boolean)? = null
        private var onFocused: ((Int) -> Unit)? = null
        private var itemIndex: Int = -1
        private var textOnlyCard = false

        init {
            itemView.isFocusable = true
            itemView.isFocusableInTouchMode = true
            itemView.layoutDirection = View.LAYOUT_DIRECTION_RTL
            overlayTitle.typeface = NativeFonts.bold(itemView.context)
            countText.typeface = NativeFonts.medium(itemView.context)
            itemView.setOnFocusChangeListener { _, hasFocus ->
                updateFocus(hasFocus)
                if (hasFocus) {
                    // bindingAdapterPosition is NO_POSITION while an update is pending, so the
                    // index saved at bind is used instead.
                    onFocused?.invoke((bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: itemIndex))
                }
            }
            itemView.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                onNavigate?.invoke((bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: itemIndex), keyCode) ?: false
            }
        }

        fun bind(
            sectionKey: String,
            rowIndex: Int,
            item: TaxTvItem,
            itemIndex: Int,
            cardW: Int,
            cardH: Int,
            onItemClick: (String, TaxTvItem, Int, Int) -> Unit,
            onNavigate: (Int, Int) -> Boolean,
            onFocused: (Int) -> Unit,
        ) {
            this.itemIndex = itemIndex
            this.onNavigate = onNavigate
            this.onFocused = onFocused
            textOnlyCard = sectionKey == "country" || sectionKey == "language"
            cardClip.visibility = if (textOnlyCard) View.GONE else View.VISIBLE
            val context = itemView.context
            // Image cards add dp(38) below the picture for the title, so cardH 200 gives an outer
            // height of 200 + dp(38). Text-only cards use a fixed dp(56) instead.
            val h = if (textOnlyCard) context.dp(56) else cardH + context.dp(38)
            cardClip.layoutParams = cardClip.layoutParams.apply { width = cardW; height = cardH }
            cardOuter.layoutParams = cardOuter.layoutParams.apply { width = cardW; height = h }
            frame.layoutParams = frame.layoutParams.apply { width = cardW; height = cardH }
            image.layoutParams = image.layoutParams.apply { width = cardW; height = cardH }

            val label = item.name?.trim().orEmpty().ifBlank { "بدون عنوان" }
            frame.isVisible = !textOnlyCard
            overlayTitle.text = label
            overlayTitle.textSize = 12f
            overlayTitle.maxLines = 1
            overlayTitle.ellipsize = android.text.TextUtils.TruncateAt.END
            // A null, zero or negative count hides the count line. For example, count 0 gives cnt
            // null, empty text and a hidden view.
            val cnt = item.count?.takeIf { it > 0 }
            countText.text = if (cnt != null) "${persianNumber(cnt)} عنوان" else ""
            countText.isVisible = cnt != null
            // Blank parts are dropped before joining, so a card with no count is described by its
            // label alone.
            itemView.contentDescription = listOf(label, countText.text.toString()).filter { it.isNotBlank() }.joinToString("، ")

            frame.setBackgroundColor(0xFF202020.toInt())
            cardClip.setCardBackgroundColor(if (textOnlyCard) 0xFF181818.toInt() else 0xFF000000.toInt())
            cardBottomGrad.isVisible = false
            image.isVisible = !textOnlyCard
            image.alpha = 1f
            // For text-only cards or a blank URL the data is null, but a request is still enqueued
            // to this ImageView.
            val imageUrl = item.image?.trim().orEmpty().takeIf { !textOnlyCard && it.isNotBlank() }
            NativeImageLoader.get(context).enqueue(ImageRequest.Builder(image.context).data(imageUrl).target(image).crossfade(false).allowHardware(false).build())

            // A recycled view may already hold focus, so the style is applied at once, with no
            // animation.
            updateFocus(itemView.hasFocus(), animate = false)
            // The click listener is replaced on every bind so it captures this item and its row
            // and column.
            itemView.setOnClickListener { onItemClick(sectionKey, item, rowIndex, itemIndex) }
        }

        private fun updateFocus(focused: Boolean, animate: Boolean = true) {
            cardBorder.isVisible = false
            cardClip.strokeWidth = itemView.context.dp(if (focused) 2 else 1)
            cardClip.strokeColor = if (focused) 0xFFFFC64B.toInt() else 0x00000000
            overlayTitle.setTextColor(if (focused) 0xFFFFC64B.toInt() else 0xFFF0F0EC.toInt())
            // Only text-only cards get a rounded background, with a stroke when focused. Image
            // cards clear it to null.
            val countryBackground = if (textOnlyCard) GradientDrawable().apply {
                cornerRadius = itemView.context.dp(8).toFloat()
                setColor(0xFF181818.toInt())
                if (focused) setStroke(itemView.context.dp(2), 0xFFFFC64B.toInt())
            } else null
            cardOuter.background = countryBackground
            // Any running scale animation is cancelled first so it cannot overwrite the scale set
            // below.
            cardClip.animate().cancel()
            if (animate) {
                // Only focused image cards grow, to 1.06 over 160 ms; text-only cards always stay
                // at 1.
                val scale = if (focused && !textOnlyCard) 1.06f else 1f
                cardClip.animate().scaleX(scale).scaleY(scale).setDuration(160).start()
            } else {
                val scale = if (focused && !textOnlyCard) 1.06f else 1f
                cardClip.scaleX = scale
                cardClip.scaleY = scale
            }
        }
    }
}
