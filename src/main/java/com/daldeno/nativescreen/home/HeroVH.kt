/*
 * Drives a focus-driven hero banner: a horizontal card row whose focused card fills a large
 * background image and a right-side info panel. Focus changes reported by the row adapter call
 * updateHero, which waits 120 ms and then writes the text, visibility and an image load for the
 * last focused card. bind replaces the items and plays the entrance motion only when the item
 * list's hash changes. D-pad down goes to an owning HomeSectionAdapter if the parent RecyclerView
 * has one, otherwise to onRequestDown. The focus helpers retry across frames because the target
 * card may not be laid out yet.
 */
package com.daldeno.nativescreen.home

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.daldeno.R
import com.daldeno.nativescreen.LatinMetadata
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeScreenMotion

class HeroVH(
    view: View,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onRequestDown: (Int) -> Unit
) : RecyclerView.ViewHolder(view) {

    // All views from XML
    private val bg            = view.findViewById<ImageView>(R.id.hero_bg)
    private val info          = view.findViewById<View>(R.id.hero_info)
    private val title         = view.findViewById<TextView>(R.id.hero_title)
    private val year          = view.findViewById<TextView>(R.id.hero_year)
    private val subtitle      = view.findViewById<TextView>(R.id.hero_subtitle)
    private val plot          = view.findViewById<TextView>(R.id.hero_plot)
    private val imdbWrap      = view.findViewById<View>(R.id.hero_imdb_wrap)
    private val imdbRate      = view.findViewById<TextView>(R.id.hero_imdb_rate)
    private val imdbTotal     = view.findViewById<TextView>(R.id.hero_imdb_total)
    private val voteWrap      = view.findViewById<TextView>(R.id.hero_vote_wrap)
    private val genresRow     = view.findViewById<LinearLayout>(R.id.hero_genres_row)
    private val list          = view.findViewById<RecyclerView>(R.id.hero_list)
    private val positionLabel = view.findViewById<TextView>(R.id.hero_position)

    private val handler         = Handler(Looper.getMainLooper())
    /**
     * The single delayed render; it is removed before a new one is posted, so only the latest
     * focused item is drawn.
     */
    private var pending: Runnable? = null
    /**
     * Last image URL requested, so refocusing a card with the same image does not reload it.
     */
    private var currentBg: String? = null
    private var heroItems: List<HomeItem> = emptyList()
    private var selectedIndex = 0
    /**
     * Starts at 0, so the first bind plays the entrance unless the list hash happens to be 0.
     */
    private var lastHeroEntranceHash = 0

    /**
     * When this holder is unbound, bindingAdapterPosition is NO_POSITION and the down request
     * falls back to position 0.
     */
    private val adapter = HomeRowItemAdapter(
        dims = dims,
        isSlider = true,
        isWide = false,
        isSeriesContext = false,
        onItemFocused = { item -> updateHero(item) },
        onItemClicked = { item -> item.postId?.let { onOpenSingle(it) } },
        onOpenQuery = null,
        onRequestUp = null,
        onRequestDown = {
            val position = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: 0
            onRequestDown(position)
        }
    )

    /**
     * If itemView has no layout params yet, the base height is not applied.
     */
    init {
        // Apply base height to the whole hero item
        itemView.layoutParams?.let { lp ->
            lp.height = dims.baseH
            itemView.layoutParams = lp
        }

        // Info panel sits vertically centered at the right edge
        run {
            val baseW = dims.baseW
            val pagePad = dims.pagePad
            info.setPadding(pagePad, info.paddingTop, pagePad, info.paddingBottom)
            // The cast requires info's parent to be a FrameLayout, or construction throws.
            val lp = info.layoutParams as FrameLayout.LayoutParams
            // Takes 48% of the base width, truncated; for example, 1920 * 0.48 = 921.6 gives 921
            // px.
            lp.width = (baseW * 0.48f).toInt()
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            lp.topMargin = 0
            lp.rightMargin = dims.itemGap / 2
            info.layoutParams = lp
        }

        list.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        list.setHasFixedSize(false)
        list.itemAnimator = null
        // Card views are shared with other rows through this pool instead of each row inflating
        // its own.
        list.setRecycledViewPool(sharedPool)
        list.setItemViewCacheSize(4)
        list.addItemDecoration(HorizontalSpaceDecoration(dims.itemGap))
        // With both clipping flags off, cards can draw into the padding and past their own bounds.
        list.clipToPadding = false
        list.clipChildren = false
        list.setPadding(dims.pagePad, 0, dims.pagePad, dims.pagePad)
        list.adapter = adapter

        // Apply padding to the shelf header
        val upHeader = view.findViewById<View>(R.id.hero_shelf_header)
        // Header inset is pagePad plus half an item gap on each side.
        upHeader.setPadding(dims.pagePad + dims.itemGap / 2, 0, dims.pagePad + dims.itemGap / 2, 0)

        // DPAD_DOWN from hero list → first row of shelf
        list.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Handing focus to the section adapter takes priority; the callback below is
                    // used only when the parent is not a HomeSectionAdapter.
                    val parentList = itemView.parent as? RecyclerView
                    val owner    = parentList?.adapter as? HomeSectionAdapter
                    if (owner != null) {
                        owner.focusFirstRowFromHero()
                        return@setOnKeyListener true
                    }
                    val position = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: 0
                    onRequestDown(position)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Up to three tries to focus card 0: immediately, after one post, then after 60 ms. onDone
     * runs on every path, even if the last try finds no holder.
     */
    fun focusFirstItem(onDone: (() -> Unit)? = null) {
        val holder = list.findViewHolderForAdapterPosition(0)
        if (holder?.itemView != null) {
            holder.itemView.requestFocus()
            onDone?.invoke()
        } else {
            list.scrollToPosition(0)
            list.post {
                val later = list.findViewHolderForAdapterPosition(0)
                if (later?.itemView != null) {
                    later.itemView.requestFocus()
                    onDone?.invoke()
                } else {
                    list.postDelayed({
                        val retry = list.findViewHolderForAdapterPosition(0)
                        retry?.itemView?.requestFocus()
                        onDone?.invoke()
                    }, 60)
                }
            }
        }
    }

    /**
     * Clamps the target into range, so index 12 with 5 items focuses 4. An empty list calls onDone
     * at once. The current focus is recorded so a retry can stop if focus moves elsewhere
     * meanwhile.
     */
    fun focusItemAt(index: Int, onDone: (() -> Unit)? = null) {
        val itemCount = list.adapter?.itemCount ?: 0
        if (itemCount <= 0) {
            onDone?.invoke()
            return
        }
        val finalIndex = index.coerceIn(0, itemCount - 1)
        val previousFocus = list.rootView.findFocus()
        list.scrollToPosition(finalIndex)
        retryFocusItemAt(previousFocus, onDone, finalIndex, attempt = 0)
    }

    /**
     * Runs once per animation frame. It stops if the list is detached or has no window focus, or
     * if focus has moved to another view outside the list. Attempts 0 through 8 give nine frames
     * at most, and onDone is called exactly once on every exit.
     */
    private fun retryFocusItemAt(previousFocus: View?, onDone: (() -> Unit)?, finalIndex: Int, attempt: Int) {
        list.postOnAnimation {
            val focused = list.rootView.findFocus()
            if (!list.isAttachedToWindow || !list.hasWindowFocus() || (focused != null && focused != previousFocus && !list.hasFocus())) {
                onDone?.invoke()
                return@postOnAnimation
            }
            val holder = list.findViewHolderForAdapterPosition(finalIndex)
            if (holder?.itemView?.requestFocus() == true) {
                onDone?.invoke()
                return@postOnAnimation
            }
            if (attempt < 8) {
                list.scrollToPosition(finalIndex)
                retryFocusItemAt(previousFocus, onDone, finalIndex, attempt + 1)
            } else {
                onDone?.invoke()
            }
        }
    }

    /**
     * Either branch can yield NO_POSITION (-1), for an unbound holder or an empty list.
     */
    fun getFocusedIndex(): Int {
        // Returns the adapter position of the currently focused hero card, or the first visible one
        val focusedView = list.findFocus()
        val vh = focusedView?.let { list.findContainingViewHolder(it) }
        return if (vh != null) vh.bindingAdapterPosition else (list.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
    }

    fun bind(section: HomeSection.Hero) {
        heroItems = section.items
        // List hashCode is built from the elements' hashes, so rebinding equal content leaves the
        // hash unchanged and skips the motion.
        val itemsHash = section.items.hashCode()
        // An empty list leaves the previous hero content on screen.
        section.items.firstOrNull()?.let { updateHero(it) }
        adapter.submitItems(section.items)
        // Guard: only play entrance when the hero items actually change
        if (itemsHash != lastHeroEntranceHash) {
            lastHeroEntranceHash = itemsHash
            // Posted so the row's children exist before they are animated.
            itemView.post { playHeroEntranceMotion() }
        }
    }

    /**
     * Cancels any running background animation first, then fades it in from 0 and scales it from
     * 1.05 to 1 over 420 ms.
     */
    private fun playHeroEntranceMotion() {
        bg.animate().cancel()
        bg.alpha = 0f
        bg.scaleX = 1.05f
        bg.scaleY = 1.05f
        bg.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(420).start()

        // Order is staggered: the panel starts at 32 ms, its children from 72 ms in 26 ms steps,
        // and the row at 120 ms.
        NativeScreenMotion.animateViewIn(info, startDelayMs = 32, durationMs = 320, fromYDp = 18, fromScale = 0.988f)
        if (info is ViewGroup) {
            NativeScreenMotion.animateStaggeredChildren(info, startDelayMs = 72, stepDelayMs = 26, fromYDp = 10)
        }
        NativeScreenMotion.animateViewIn(list, startDelayMs = 120, durationMs = 340, fromYDp = 22, fromScale = 0.988f)
        // Each visible card starts 34 ms after the previous one; index 2 starts at 150 + 68 = 218
        // ms.
        list.post {
            for (index in 0 until list.childCount) {
                val child = list.getChildAt(index)
                NativeScreenMotion.animateViewIn(
                    child,
                    startDelayMs = 150L + (index * 34L),
                    durationMs = 280,
                    fromYDp = 18,
                    fromScale = 0.988f
                )
            }
        }
    }

    private fun updateHero(item: HomeItem) {
        // An unmatched postId gives -1, which is clamped to 0, so the label falls back to the
        // first position.
        val index = heroItems.indexOfFirst { it.postId == item.postId }.coerceAtLeast(0)
        selectedIndex = index
        // Index 2 of 10 items reads "3 / 10".
        positionLabel.text = "${index + 1} / ${heroItems.size}"

        pending?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            // Title falls back to faName and then to empty.
            val itemTitle = item.title ?: item.faName ?: ""
            val itemSubtitle = item.faName ?: ""
            title.text     = itemTitle
            // Smaller size for long titles
            title.typeface = NativeFonts.latinBold(itemView.context)
                ?: title.typeface
            // Titles over 25 characters use 28 sp instead of 36 sp.
            title.textSize = if (itemTitle.length > 25) 28f else 36f
            year.text      = LatinMetadata.text(item.release.orEmpty())
            year.visibility = if (year.text.isBlank()) View.GONE else View.VISIBLE
            // The subtitle is hidden when it equals the title, as happens when title is null and
            // faName is used for both.
            subtitle.text  = if (itemSubtitle.isNotEmpty() && itemSubtitle != itemTitle) itemSubtitle else ""
            subtitle.visibility = if (subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
            plot.text      = item.faPlot ?: ""
            plot.visibility = if (plot.text.isNullOrBlank()) View.GONE else View.VISIBLE
            val rate = item.imdbRate?.trim()
            imdbRate.text  = rate?.let { LatinMetadata.boldText(it) } ?: ""
            imdbTotal.text = LatinMetadata.text("/10")
            imdbWrap.visibility = if (rate.isNullOrBlank()) View.GONE else View.VISIBLE
            // Content-type badge
            val ct = item.contentType.orEmpty()
            // Shows a series badge when contentType contains "series" or a season is set, and a
            // movie badge for post, movie or film. Otherwise it is blank and hidden.
            voteWrap.text = when {
                ct.contains("series", ignoreCase = true) -> "سریال"
                !item.season.isNullOrBlank()             -> "سریال"
                ct in listOf("post","movie","film")      -> "فیلم"
                else                                     -> ""
            }
            voteWrap.visibility = if (voteWrap.text.isBlank()) View.GONE else View.VISIBLE
            // The genre row is hidden for every item.
            genresRow.visibility = View.GONE

            // Wallpaper is preferred for the wide banner.
            val img = pickImg(item, preferWide = true)
            if (!img.isNullOrBlank() && img != currentBg) {
                currentBg = img
                val loader = Coil.imageLoader(bg.context)
                val request = ImageRequest.Builder(bg.context)
                    .data(img)
                    .target(bg)
                    .placeholder(bg.drawable)
                    .crossfade(180)
                    .allowHardware(false)     // disable hardware bitmaps
                    .size(dims.baseW, dims.baseH)
                    .build()
                loader.enqueue(request)
            }
        }
        pending = r
        // The 120 ms delay means fast scrolling through several cards renders only the card where
        // focus settles.
        handler.postDelayed(r, 120)
    }
}
