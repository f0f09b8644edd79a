/*
 * Shows a six-column poster grid of query results with a horizontal row of sort filters in a
 * header pinned above it. The screen fetches pages of 36 items on a single background thread and
 * applies each result on the main thread only if its generation number still matches. Scrolling
 * near the end loads the next page, and choosing a filter reloads from page 1. Focus and scroll
 * position are saved into a Bundle before a child screen opens. They are restored either from that
 * Bundle at construction, after enough pages have loaded, or through restoreLastFocus when the
 * user comes back.
 */
package com.daldeno.nativescreen.querygrid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.daldeno.TvCompatibilityGuards
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenMotion
import com.daldeno.nativescreen.NativeScreenState
import com.daldeno.nativescreen.NativeScreenStateStore
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.Executors

/**
 * Page size for the query grid.
 */
private const val PER_PAGE = 36

/**
 * Builds the whole view tree in init and starts the first load. If the apiBase string or the seed
 * is missing, it shows only an error text and none of the lateinit fields are set. A negative
 * menuGutterPx falls back to 72dp, and a null onOpenSingle makes item clicks open a deep link
 * instead.
 */
class QueryGridScreenView(
    private val ctx: Context,
    params: Bundle?,
    state: Bundle?,
    private val menuGutterPx: Int = -1,
    private val onOpenSingle: ((Long) -> Unit)? = null,
) : FrameLayout(ctx) {

    /**
     * Background results are posted here, so every read and write of the fields below happens on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so page fetches never run in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val items = ArrayList<QueryItem>()
    /**
     * Turns false once a page comes back with fewer than 36 items, and it stays false until
     * resetAndLoad.
     */
    private var hasMore: Boolean = true
    private var currentPage: Int = 1
    private var loading: Boolean = false
    /**
     * Bumped by every reset. A response whose captured value differs is dropped, so a reply for an
     * old sort order cannot fill the new list.
     */
    private var dataGeneration: Int = 0

    /**
     * Bundle's copy constructor, so later changes to the caller's params do not alter what
     * pushState stores.
     */
    private val paramsSnapshot: Bundle? = params?.let { Bundle(it) }
    private lateinit var apiBase: String
    private lateinit var seed: QuerySeed
    /**
     * One-shot snapshot from the saved state. It is set to null once maybeApplyRestore commits it.
     */
    private var restoreState: GridRestoreState? = null
    private var restoreApplied: Boolean = false

    private lateinit var currentOrder: String
    /**
     * A positive id means a focus restore is in progress. While it is set, rememberFocusedItem
     * ignores focus on any other item.
     */
    private var pendingRestoreId: Long = -1L
    private var pendingRestoreIndex: Int = -1

    private lateinit var gridAdapter: QueryGridAdapter
    private lateinit var gridRv: FocusLockRecyclerView
    private var initialFocusDone = false
    private lateinit var filterRv: RecyclerView
    private lateinit var filterAdapter: QueryFilterAdapter
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private var restoreTimeout: Runnable? = null
    private lateinit var loadingMoreBox: LinearLayout
    private lateinit var loadingMoreText: TextView
    private lateinit var loadingMoreOverlay: FrameLayout
    private lateinit var loadingView: View
    /**
     * Timestamp in milliseconds that throttles poster preloading to one batch per 120 ms.
     */
    private var lastPreloadAt: Long = 0L

    private lateinit var headerWrap: LinearLayout

    private var lastFocusedIndex: Int = 0
    private var lastFocusedId: Long = -1L
    private var lastFirstVisible: Int = 0
    private var lastFirstOffset: Int = 0
    /**
     * Layout manager state taken by captureState and reapplied by restoreLastFocus before it looks
     * for the focus target.
     */
    private var lastLayoutState: Parcelable? = null

    init {
        buildScreen(params, state)
    }

    /** The body of init, a function so that a missing seed can return early. */
    private fun buildScreen(params: Bundle?, state: Bundle?) {
        val apiBaseArg = params?.getString("apiBase")
        val seedJson = params?.getString("seed")
        val parsedSeed = QuerySeedParser.fromJson(seedJson)

        if (apiBaseArg.isNullOrBlank() || parsedSeed == null) {
            addView(TextView(ctx).apply {
                text = "Missing query params"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                textSize = 18f
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return
        }

        apiBase = apiBaseArg
        seed = parsedSeed
        restoreState = GridRestoreState.fromBundle(state)
        // A saved order wins, so the list comes back with the same sort it had before.
        currentOrder = restoreState?.order ?: seed.initialOrder ?: "newest"
        // Seed focus from the restore state.
        restoreState?.let {
            lastFocusedIndex = it.focusedIndex
            lastFocusedId = it.focusedId
            pendingRestoreIndex = it.focusedIndex
            pendingRestoreId = it.focusedId
        }

        // This screen is opaque and paints its own black canvas.
        setBackgroundColor(Color.BLACK)

        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            // Start edge = right in RTL. Logical paddingStart is the horizontal gutter.
            layoutDirection = android.util.LayoutDirection.RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(root)

        // Example: with a default 72dp gutter the side gutter is 96dp, and it is applied on both
        // sides of the header and the grid.
        val menuGutter = if (menuGutterPx >= 0) menuGutterPx else dp(72)
        val sideGutter = dp(24) + menuGutter
        val tv = TextView(ctx).apply {
            text = seed.title
            setTextColor(Color.WHITE)
            textSize = 20f
            setTypeface(NativeFonts.bold(ctx) ?: typeface)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            )
            gravity = Gravity.RIGHT
            textDirection = View.TEXT_DIRECTION_RTL
            layoutDirection = android.util.LayoutDirection.RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        headerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP
            }
            setPaddingRelative(sideGutter, dp(18), sideGutter, dp(6))
            layoutDirection = android.util.LayoutDirection.RTL
            setBackgroundColor(Color.BLACK)
            clipChildren = false
            clipToPadding = false
            elevation = dp(10).toFloat()
        }

        // Keep the title physically on the right side in RTL too.
        headerWrap.addView(tv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.END
            bottomMargin = dp(5)
        })

        // The key is sent to the server as the sort order, and the label is the on-screen text.
        val filterOptions = listOf(
            QueryFilterOption(key = "newest", label = "جدیدترین ها"),
            QueryFilterOption(key = "imdb_rate", label = "امتیاز IMDb"),
            QueryFilterOption(key = "imdb_vote", label = "رای IMDb"),
            QueryFilterOption(key = "filmkio_vote", label = "امتیاز فیلمکیو"),
            QueryFilterOption(key = "modified", label = "بروزترین ها"),
        )

        // Tapping the active filter does nothing. Any other key reloads page 1 while the old items
        // stay visible and focus stays on the filter row.
        filterAdapter = QueryFilterAdapter(filterOptions, currentOrder) { key ->
            if (key == currentOrder) return@QueryFilterAdapter
            currentOrder = key
            filterAdapter.setSelected(key)
            resetAndLoad(keepFilterFocus = true)
        }

        filterRv = RecyclerView(ctx).apply {
            id = View.generateViewId()
            // Saving is off for both lists because position and focus are kept through
            // captureState instead.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false)
            adapter = filterAdapter
            setHasFixedSize(true)
            itemAnimator = null
            isFocusable = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            layoutDirection = android.util.LayoutDirection.RTL
            clipToPadding = false
            elevation = dp(6).toFloat()
            setBackgroundColor(Color.BLACK)
        }

        headerWrap.addView(filterRv, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.END
        })

        root.addView(headerWrap)

        // ===== TV-safe poster sizing =====
        // Use real row width minus gutters, then calculate from it.
        val screenW = resources.displayMetrics.widthPixels
        val cols      = 6
        val gap       = dp(12)
        val rowGap    = dp(14)
        val labelH    = dp(36)

        // Worked example at 1920 px width and density 1: availW = 1920 - 96 - 96 = 1728, totalGap
        // = 60, cellW = (1728 - 60) / 6 = 278, posterH = 417, cellH = 453.
        val availW = (screenW - sideGutter - sideGutter).coerceAtLeast(0)

        val totalGap = gap * (cols - 1)
        // Integer division can leave a few pixels unused. Those pixels are split into extraW
        // below.
        val cellW    = ((availW - totalGap) / cols).coerceAtLeast(dp(100))
        val posterW  = cellW.coerceAtLeast(dp(90))
        val posterH  = (posterW * 3f / 2f).toInt()   // 2:3 ratio
        val cellH    = posterH + labelH

        // Center the 6-column block inside the real availW.
        val usedW = cellW * cols + totalGap
        val extraW = (availW - usedW).coerceAtLeast(0)
        // Example: availW 1729 gives usedW 1728 and extraW 1, so padStart gets 0 extra and padEnd
        // gets 1.
        val extraStart = extraW / 2
        val padStart = sideGutter + extraStart
        val padEnd = sideGutter + (extraW - extraStart)
        headerWrap.setPaddingRelative(padStart, dp(18), padEnd, dp(6))

        val imageLoader = NativeImageLoader.get(ctx)

        // Saves the clicked item as the focus target and pushes the screen state before leaving.
        // This lets the return trip land on the same poster.
        fun openItem(item: QueryItem, pos: Int) {
            if (!isAdapterIndexCurrent(item, pos)) return
            lastFocusedIndex = pos
            lastFocusedId = item.id
            pendingRestoreId = item.id
            pendingRestoreIndex = pos
            pushState()
            openSingle(item.id)
        }

        fun rememberFocusedItem(item: QueryItem, pos: Int) {
            if (!isAdapterIndexCurrent(item, pos)) return
            // During a pending restore, focus that passes through other cells while the layout
            // settles must not replace the target.
            if (pendingRestoreId > 0L && item.id != pendingRestoreId) return
            lastFocusedIndex = pos
            lastFocusedId = item.id
            maybePreloadAround(pos)
        }

        gridAdapter = QueryGridAdapter(
            items,
            imageLoader,
            ::openItem,
            ::rememberFocusedItem,
        ).apply {
            setItemSize(cellW, cellH, posterW, posterH, labelH)
        }

        gridRv = FocusLockRecyclerView(ctx).apply {
            id = View.generateViewId()
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            layoutManager = GridLayoutManager(ctx, cols)
            adapter = gridAdapter
            setHasFixedSize(true)
            itemAnimator = null
            // The recycled-view pool holds up to 36 views of type 0, the same count as one page
            // request.
            setItemViewCacheSize(24)
            recycledViewPool.setMaxRecycledViews(0, PER_PAGE)
            setPreserveFocusAfterLayout(false)
            // Without a saved state the grid blocks focus at first, so the first focus lands on
            // the filter row. maybeInitialFocus unblocks it after the first page.
            setDescendantFocusability(if (restoreState != null) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS)
            setFocusable(restoreState != null)
            layoutDirection = android.util.LayoutDirection.RTL
            clipChildren = false
            clipToPadding = false
            setPaddingRelative(padStart, dp(12), padEnd, dp(84))
            addItemDecoration(GridSpacingDecoration(gap, rowGap))
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    val lm = rv.layoutManager as? GridLayoutManager ?: return
                    val total = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    if (total == 0) return
                    // Triggers when the last visible position is within 12 items of the end, which
                    // is two rows. Example: with 36 items loaded, reaching position 24 asks for
                    // page 2.
                    if (lastVisible >= total - 12) {
                        maybeLoadNext()
                    }
                }
            })
        }

        filterRv.nextFocusDownId = gridRv.id
        root.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        headerWrap.bringToFront()
        // Runs after the header has been measured. The grid's top padding becomes the header
        // height plus 8dp, so the first row is not drawn under the raised header.
        headerWrap.post {
            val nextTop = headerWrap.height + dp(8)
            if (gridRv.paddingTop != nextTop) {
                gridRv.setPaddingRelative(padStart, nextTop, padEnd, dp(84))
            }
        }

        val loaderSize = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)
        loadingView = NativeBrandLoader.create(ctx, loaderSize, loaderHeight).apply {
            visibility = View.GONE
        }

        addView(loadingView, LayoutParams(loaderSize, loaderHeight).apply {
            gravity = Gravity.CENTER
        })

        // Overlay box shown at the bottom while more items load or a new sort order is fetched.
        loadingMoreBox = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply {
                setColor(0xD9000000.toInt())
                cornerRadius = dp(14).toFloat()
                setStroke(dp(1), 0x26FFFFFF)
            }
        }

        val moreSpinner = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
        }

        loadingMoreText = TextView(ctx).apply {
            text = "در حال بارگیری بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            setTypeface(NativeFonts.medium(ctx) ?: typeface)
        }

        loadingMoreBox.addView(moreSpinner, LinearLayout.LayoutParams(dp(22), dp(22)))
        loadingMoreBox.addView(loadingMoreText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })

        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
        }

        loadingMoreOverlay.addView(loadingMoreBox, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = dp(18)
        })

        addView(loadingMoreOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        resetAndLoad()
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            v.toFloat(),
            resources.displayMetrics,
        ).toInt()

    /**
     * Queues poster loads at the grid's poster size for the index range that TvCompatibilityGuards
     * returns. A null range skips preloading. Calls that come within 120 ms of the last batch are
     * dropped.
     */
    private fun maybePreloadAround(pos: Int) {
        val range = TvCompatibilityGuards.preloadRange(items.size, pos) ?: return
        val now = System.currentTimeMillis()
        if (now - lastPreloadAt < 120) return
        lastPreloadAt = now
        val loader = NativeImageLoader.get(ctx)
        for (i in range) {
            val url = items.getOrNull(i)?.poster ?: continue
            loader.enqueue(
                ImageRequest.Builder(ctx)
                    .data(url)
                    .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
                    .allowHardware(false)
                    .build(),
            )
        }
    }

    /**
     * Runs once per view. It is posted so the first filter's view holder exists when focus is
     * requested.
     */
    private fun maybeInitialFocus() {
        if (initialFocusDone) return
        initialFocusDone = true
        filterRv.post {
            val vh = filterRv.findViewHolderForAdapterPosition(0)
            vh?.itemView?.requestFocus()
            // Initial focus goes to the first filter; the grid becomes focusable after that.
            gridRv.setFocusable(true)
            gridRv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        }
    }

    /**
     * RecyclerView whose requestChildRectangleOnScreen can return false without calling the
     * parent. This lets restoreLastFocus move focus without the grid auto-scrolling.
     */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        var suppressFocusScroll: Boolean = false

        override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean =
            if (suppressFocusScroll) false else super.requestChildRectangleOnScreen(child, rect, immediate)
    }

    /**
     * Starts over at page 1. With keepFilterFocus, the current items and focus index stay until
     * the new response replaces them. Without it, the list is emptied at once.
     */
    private fun resetAndLoad(keepFilterFocus: Boolean = false) {
        dataGeneration += 1
        // Any pending focus restore is dropped, because positions from the old list no longer
        // apply.
        pendingRestoreId = -1L
        pendingRestoreIndex = -1
        if (!keepFilterFocus) {
            lastFocusedIndex = 0
            lastFocusedId = -1L
        }
        lastPreloadAt = 0L

        gridAdapter.clearEntranceAnimationState()
        if (!keepFilterFocus && items.isNotEmpty()) {
            val oldSize = items.size
            items.clear()
            gridAdapter.notifyItemRangeRemoved(0, oldSize)
        } else if (!keepFilterFocus) {
            items.clear()
        }

        currentPage = 1
        hasMore = true
        // Only a filter change passes its key, so focus returns to that filter after the reload.
        val capturedFilterKey = if (keepFilterFocus) currentOrder else null
        loadPage(
            page = 1,
            reset = true,
            keepExistingItems = keepFilterFocus,
            restoreFilterKey = capturedFilterKey,
        )
    }

    /**
     * Entry point from the scroll listener. It is skipped while a request runs or after the last
     * short page.
     */
    private fun maybeLoadNext() {
        if (loading || !hasMore) return
        loadPage(page = currentPage + 1, reset = false)
    }

    private fun loadPage(
        page: Int,
        reset: Boolean,
        keepExistingItems: Boolean = false,
        restoreFilterKey: String? = null,
    ) {
        // Only one request at a time. A second call while one is in flight is ignored, not queued.
        if (loading) return
        loading = true
        // Captured now and compared inside the posted result, so responses from before a later
        // reset are thrown away.
        val generation = dataGeneration

        if (reset) {
            headerWrap.visibility = View.VISIBLE
            // A filter change keeps the grid visible and shows the bottom overlay with a different
            // message. A full reset hides the header and shows the large centered loader.
            if (keepExistingItems) {
                loadingView.visibility = View.GONE
                loadingMoreText.text = "در حال مرتب\u200Cسازی..."
                loadingMoreOverlay.visibility = View.VISIBLE
                restoreFilterFocus(restoreFilterKey)
            } else {
                headerWrap.visibility = View.INVISIBLE
                loadingView.visibility = View.VISIBLE
                loadingMoreOverlay.visibility = View.GONE
            }
        } else {
            loadingMoreText.text = "در حال بارگیری بیشتر..."
            loadingMoreOverlay.visibility = View.VISIBLE
        }

        executor.execute {
            try {
                // The sort order is read at run time on the executor, together with the requested
                // page and a page size of 36.
                val params = seed.base.toQueryMap(currentOrder, page, PER_PAGE)
                val body = FkApiClient.signedGet(apiBase, "/query", params)
                val newItems = QueryResponseParser.parseItems(body)

                mainHandler.post {
                    if (generation != dataGeneration) {
                        loading = false
                        return@post
                    }

                    // Items are replaced only now, after the new page has arrived. With
                    // keepExistingItems a full notify is used, because the old and new lists share
                    // no positions.
                    if (reset) {
                        gridAdapter.clearEntranceAnimationState()
                        val oldCount = items.size
                        items.clear()
                        if (keepExistingItems) {
                            gridAdapter.notifyDataSetChanged()
                        } else if (oldCount > 0) gridAdapter.notifyItemRangeRemoved(0, oldCount)
                    }

                    val insertAt = items.size
                    items.addAll(newItems)
                    if (newItems.isNotEmpty()) {
                        if (keepExistingItems) {
                            gridAdapter.notifyDataSetChanged()
                        } else {
                            gridAdapter.notifyItemRangeInserted(insertAt, newItems.size)
                        }
                    }

                    currentPage = page
                    // Example: a 36-item page keeps hasMore true, while a 20-item page marks the
                    // end of the results.
                    hasMore = newItems.size >= PER_PAGE
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    // The entrance motion plays only for a fresh first page, not when paging or
                    // re-sorting.
                    if (reset && page == 1 && items.isNotEmpty() && !keepExistingItems) playContentEntranceMotion()

                    // Focus goes to the chosen filter after a re-sort. On a first open without a
                    // saved state, it goes to the first filter.
                    if (restoreFilterKey != null) {
                        restoreFilterFocus(restoreFilterKey)
                    } else if (restoreState == null && page == 1) {
                        maybeInitialFocus()
                    }
                    // Both restore steps run after every page. One applies the snapshot once
                    // enough pages are present, and the other asks for the next page until then.
                    maybeApplyRestore()
                    maybeLoadMoreForRestore()
                }
            } catch (e: Throwable) {
                mainHandler.post {
                    loading = false
                    if (generation != dataGeneration) return@post
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    restoreFilterFocus(restoreFilterKey)
                }
            }
        }
    }

    /**
     * If the filter's view holder is not bound yet, it scrolls to the filter and tries once more
     * on the next frame. An unknown key does nothing.
     */
    private fun restoreFilterFocus(key: String?) {
        if (key.isNullOrBlank()) return
        filterRv.post {
            val pos = filterAdapter.indexOfKey(key)
            if (pos < 0) return@post
            val holder = filterRv.findViewHolderForAdapterPosition(pos)
            holder?.itemView?.requestFocus() ?: run {
                filterRv.scrollToPosition(pos)
                filterRv.post {
                    filterRv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
                }
            }
        }
    }

    /**
     * Chains page loads until currentPage reaches the saved page. Example: for a saved page 3, the
     * page 1 result loads page 2, and the page 2 result loads page 3.
     */
    private fun maybeLoadMoreForRestore() {
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (restore.page <= currentPage) return
        if (!loading && hasMore) loadPage(page = currentPage + 1, reset = false)
    }

    private fun playContentEntranceMotion() {
        NativeScreenMotion.animateViewIn(headerWrap, 0L, 260L, 14)
        NativeScreenMotion.animateViewIn(gridRv, 86L, 320L, 18)
    }

    private fun maybeApplyRestore() {
        val restore = restoreState ?: return
        if (restoreApplied) return
        if (items.isEmpty()) return
        // If we need a later page, wait for it before consuming the restore snapshot.
        if (currentPage < restore.page && hasMore) return

        // Prefers finding the saved id in the current list and falls back to the saved index.
        // Example: an id that is missing with index 50 and 40 items gives safeIndex 39.
        val targetIndex = (if (restore.focusedId > 0L) items.indexOfFirst { it.id == restore.focusedId } else -1)
            .takeIf { it >= 0 }
            ?: restore.focusedIndex
        val safeIndex = targetIndex.coerceIn(0, items.size - 1)
        if (items.size <= safeIndex) return

        // Commit the one-shot restore only once focus is about to be applied.
        restoreApplied = true
        restoreState = null

        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // First restores the saved top row and offset, then focuses the target on the following
        // frame. If the target is off screen, it scrolls to it and tries one more frame.
        gridRv.post {
            try {
                lm.scrollToPositionWithOffset(restore.firstVisible, restore.firstOffset)
            } catch (e: Throwable) {
                gridRv.scrollToPosition(safeIndex)
            }

            gridRv.post {
                gridRv.findViewHolderForAdapterPosition(safeIndex)?.itemView?.requestFocus() ?: run {
                    gridRv.scrollToPosition(safeIndex)
                    gridRv.post {
                        gridRv.findViewHolderForAdapterPosition(safeIndex)
                            ?.itemView
                            ?.requestFocus()
                    }
                }
            }
        }
    }

    private fun pushState() {
        val snapshot = captureState()
        NativeScreenStateStore.push(
            NativeScreenState(
                "queryGrid",
                paramsSnapshot,
                snapshot,
            ),
        )
    }

    /**
     * Records the first visible position, its pixel offset below the top padding, the focus, the
     * loaded page count and the order. It also keeps the layout manager's own state in
     * lastLayoutState for restoreLastFocus.
     */
    fun captureState(): Bundle {
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return Bundle()
        val firstVisible = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = lm.findViewByPosition(firstVisible)
        val firstOffset = firstView?.let { it.top - gridRv.paddingTop } ?: 0
        lastFirstVisible = firstVisible
        lastFirstOffset = firstOffset
        lastLayoutState = lm.onSaveInstanceState()
        return Bundle().apply {
            putInt("focusedIndex", lastFocusedIndex)
            putLong("focusedId", lastFocusedId)
            putInt("firstVisible", firstVisible)
            putInt("firstOffset", firstOffset)
            putInt("page", currentPage)
            putString("order", currentOrder)
        }
    }

    private fun openSingle(postId: Long) {
        val handler = onOpenSingle
        if (handler != null) {
            handler(postId)
            return
        }
        // Without a host callback, a deep link is sent only to this app's package. The hosting
        // activity is then finished on the next main-loop pass.
        val deepLink = "filmkio://content/$postId"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage(ctx.packageName)
        }
        ctx.startActivity(intent)
        // Close the hosting activity after the deep link has been dispatched.
        if (ctx is Activity) {
            mainHandler.post {
                if (!ctx.isFinishing && !ctx.isDestroyed) ctx.finish()
            }
        }
    }

    /**
     * Guards click and focus callbacks against positions that went stale after the list changed:
     * the position must exist and still hold the same id.
     */
    private fun isAdapterIndexCurrent(item: QueryItem, pos: Int): Boolean =
        pos in items.indices && items.getOrNull(pos)?.id == item.id

    /** Restore focus after returning from a child screen. */
    fun restoreLastFocus() {
        if (items.isEmpty()) return
        gridRv.stopScroll()

        // Target order is the pending id, then the last focused id. The position comes from the id
        // lookup, then the pending index, then the last focused index.
        val targetId = when {
            pendingRestoreId > 0L -> pendingRestoreId
            lastFocusedId > 0L    -> lastFocusedId
            else                  -> -1L
        }
        if (targetId > 0L) pendingRestoreId = targetId

        val rawPosition = when {
            targetId > 0L -> items.indexOfFirst { it.id == targetId }
            else          -> -1
        }.takeIf { it >= 0 }
            ?: pendingRestoreIndex.takeIf { it >= 0 }
            ?: lastFocusedIndex

        val targetPosition = rawPosition.coerceIn(0, items.size - 1)
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return

        // The grid itself takes focus while its children are blocked and focus scrolling is off.
        // This stops focus from jumping to whatever cell is on screen before the saved layout is
        // reapplied.
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridRv.isFocusable = true
        gridRv.isFocusableInTouchMode = true
        gridRv.suppressFocusScroll = true
        gridRv.clearFocus()
        gridRv.requestFocus()

        // Two posts: the first reapplies the saved layout, and the second waits one more frame
        // before searching for the target view.
        gridRv.post {
            lastLayoutState
                ?.let { lm.onRestoreInstanceState(it) }
            gridRv.post {
                focusWhenAttached(targetPosition)
            }
        }
    }

    /**
     * Cancels any earlier attach listener and timeout first, so only one restore waits at a time.
     */
    private fun focusWhenAttached(targetPosition: Int) {
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        // Unblocks the children, focuses the view, and clears the pending target and scroll
        // suppression. After this, normal focus tracking and scrolling resume.
        fun tryFocus(itemView: View) {
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            itemView.requestFocus()
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
        }

        gridRv.findViewHolderForAdapterPosition(targetPosition)?.let { holder ->
            tryFocus(holder.itemView)
            return
        }

        // If the target is not laid out yet, focus is applied when its view attaches, which
        // happens after the scroll below.
        restoreAttachListener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                if (gridRv.getChildAdapterPosition(view) != targetPosition) return
                gridRv.removeOnChildAttachStateChangeListener(this)
                restoreAttachListener = null
                gridRv.post {
                    tryFocus(view)
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }.also { gridRv.addOnChildAttachStateChangeListener(it) }

        val lm = gridRv.layoutManager as? GridLayoutManager
        if (lm != null) {
            val firstVisible = lm.findFirstVisibleItemPosition()
            val lastVisible = lm.findLastVisibleItemPosition()
            if (firstVisible == RecyclerView.NO_POSITION ||
                targetPosition !in firstVisible..lastVisible) {
                // The target is placed 12dp below the top only when it is outside the visible
                // range, to avoid moving a grid that already shows it.
                lm.scrollToPositionWithOffset(targetPosition, dp(12))
            }
        }

        // After 900 ms, the same flags are reset even if the target never attached, so the grid is
        // not left blocked or unable to scroll.
        restoreTimeout = Runnable {
            restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
            restoreAttachListener = null
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        mainHandler.postDelayed(restoreTimeout!!, 900L)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        // Stops the fetch thread. The view cannot load pages after it has been detached.
        executor.shutdownNow()
    }

    private data class GridRestoreState(
        val focusedIndex: Int,
        val focusedId: Long,
        val firstVisible: Int,
        val firstOffset: Int,
        val page: Int,
        val order: String?,
    ) {
        companion object {
            /**
             * A null Bundle means no restore. Missing keys default to index 0, id -1, page 1 and a
             * null order.
             */
            fun fromBundle(b: Bundle?): GridRestoreState? {
                if (b == null) return null
                return GridRestoreState(
                    focusedIndex = b.getInt("focusedIndex", 0),
                    focusedId = b.getLong("focusedId", -1L),
                    firstVisible = b.getInt("firstVisible", 0),
                    firstOffset = b.getInt("firstOffset", 0),
                    page = b.getInt("page", 1),
                    order = b.getString("order"),
                )
            }
        }
    }

    private data class QueryFilterOption(
        val key: String,
        val label: String,
    )

    private class QueryFilterAdapter(
        private val options: List<QueryFilterOption>,
        selected: String,
        private val onSelect: (String) -> Unit,
    ) : RecyclerView.Adapter<QueryFilterAdapter.VH>() {

        private var selectedKey: String = selected
        /**
         * An unknown key gives index 0 here, but binding compares keys, so no option is drawn as
         * selected.
         */
        private var selectedIndex: Int = options.indexOfFirst { it.key == selected }.coerceAtLeast(0)

        /**
         * Rebinds both the old and the new option, so their backgrounds and alpha change.
         */
        fun setSelected(key: String) {
            if (key == selectedKey) return
            val old = selectedIndex
            selectedKey = key
            selectedIndex = options.indexOfFirst { it.key == selectedKey }.coerceAtLeast(0)
            if (old >= 0) notifyItemChanged(old)
            if (selectedIndex >= 0) notifyItemChanged(selectedIndex)
        }

        fun indexOfKey(key: String): Int = options.indexOfFirst { it.key == key }

        class VH(val text: TextView) : RecyclerView.ViewHolder(text)

        override fun getItemCount(): Int = options.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val ctx = parent.context
            val tv = TextView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setPadding(dp(ctx, 12), dp(ctx, 9), dp(ctx, 12), dp(ctx, 9))
                setTextColor(Color.WHITE)
                textSize = 14f
                typeface = NativeFonts.medium(ctx) ?: typeface
                background = null
                gravity = Gravity.END
                textAlignment = View.TEXT_ALIGNMENT_VIEW_END
                layoutDirection = android.util.LayoutDirection.RTL
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT,
                ).apply {
                    marginEnd = dp(ctx, 10)
                    bottomMargin = dp(ctx, 10)
                }
            }
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val option = options[position]
            val isSelected = option.key == selectedKey
            holder.text.text = option.label
            holder.text.alpha = if (isSelected) 1f else 0.75f
            holder.text.background = makeBg(holder.text.context, isSelected, holder.text.isFocused)
            // The listener keeps the selection state from bind time. setSelected rebinds the
            // changed items so the listener gets the new value.
            holder.text.setOnFocusChangeListener { target, hasFocus ->
                target.background = makeBg(target.context, isSelected, hasFocus)
            }
            holder.text.setOnClickListener { onSelect(option.key) }
        }

        /**
         * The border gives focus first priority, then selection, then a faint default. The fill
         * only tells selected apart from not selected.
         */
        private fun makeBg(ctx: Context, selected: Boolean, focused: Boolean): GradientDrawable =
            GradientDrawable().apply {
                setColor(if (selected) 0x14FFFFFF else 0x0AFFFFFF)
                cornerRadius = dp(ctx, 10).toFloat()
                val stroke = when {
                    focused -> 0xFFFFFFFF.toInt()
                    selected -> 0x73FFFFFF
                    else -> 0x29FFFFFF
                }
                setStroke(dp(ctx, 1), stroke)
            }

        private fun dp(ctx: Context, v: Int): Int =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                v.toFloat(),
                ctx.resources.displayMetrics,
            ).toInt()
    }

    private class GridSpacingDecoration(
        private val colGap: Int,
        private val rowGap: Int,
    ) : RecyclerView.ItemDecoration() {
        /**
         * Every cell gets half the gap on each side, so two neighbors add up to the full gap.
         * Example: colGap 12 gives 6 left and 6 right, and the outer edges keep 6.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            val half = colGap / 2
            val rowHalf = rowGap / 2
            outRect.left = half
            outRect.right = half
            outRect.top = rowHalf
            outRect.bottom = rowHalf
        }
    }
}
