/*
 * Shows the signed-in user's watchlist as a six-column, right-to-left poster grid that loads 36
 * items per page from the `/watchlist` API. The page is fetched on a single background thread, and
 * the results are posted back to the main thread. There they are appended to `items`, which backs
 * `WatchlistAdapter`. Focus and scroll position are saved through `captureState`/`pushState`, and
 * a saved state is re-applied in two ways. A Bundle passed to the constructor drives
 * `maybeApplyRestore`, which keeps loading pages until the saved page is reached.
 * `restoreLastFocus` refocuses an item when the view is shown again. A full-screen message overlay
 * replaces the grid for login, empty and error cases, and it blocks grid focus while it is
 * visible.
 */
package com.daldeno.nativescreen.watchlist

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
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenState
import com.daldeno.nativescreen.NativeScreenStateStore
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryItem
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import java.util.concurrent.Executors

/**
 * Number of items requested per page.
 */
private const val PER_PAGE = 36

/**
 * A negative `menuGutterPx` is replaced by 72dp in `init`. If `onOpenSingle` is null, `openSingle`
 * falls back to a deep-link intent. If `onRequireLogin` is null, the login button does nothing.
 */
class WatchlistScreenView(
    private val ctx: Context,
    private val apiBase: String,
    state: Bundle?,
    private var menuGutterPx: Int = -1,
    private val onOpenSingle: ((Long) -> Unit)? = null,
    private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {
    /**
     * Each background load result is posted through this handler, so `items`, the adapter and
     * every flag below are only touched on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the page requests one at a time. The `loading` flag still keeps a
     * second request from being queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val items = ArrayList<QueryItem>()
    private var loading = false
    /**
     * Becomes false once a page returns fewer than 36 items, which stops both scroll paging and
     * restore paging.
     */
    private var hasMore = true
    private var currentPage = 1
    private var lastFocusedIndex = 0
    /**
     * -1 means no item has been focused yet. Ids are only trusted when they are greater than 0.
     */
    private var lastFocusedId = -1L
    /**
     * Parsed from the constructor Bundle. It stays non-null until `maybeApplyRestore` has used it,
     * and it also decides how the grid starts its focus handling.
     */
    private var restoreState: GridRestoreState? = null
    private var restoreApplied = false
    private var initialFocusDone = false
    private var lastPreloadAt = 0L
    private var lastLayoutState: Parcelable? = null
    private var lastFirstVisible = 0
    private var lastFirstOffset = 0
    private var sessionUserId = 0L
    private var sessionToken: String? = null
    private lateinit var gridRv: FocusLockRecyclerView
    private lateinit var gridAdapter: WatchlistAdapter
    private lateinit var headerWrap: LinearLayout
    private var restoreTimeout: Runnable? = null
    private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
    private lateinit var loadingView: View
    private lateinit var loadingMoreOverlay: FrameLayout
    private lateinit var loadingMoreBox: LinearLayout
    private lateinit var stateOverlay: LinearLayout
    private lateinit var stateText: TextView
    private lateinit var stateButton: TextView
    /**
     * While this is above 0, focus events on other items are ignored, so focus that moves briefly
     * during a restore does not overwrite the target. `focusWhenAttached` resets it to -1.
     */
    private var pendingRestoreId: Long = -1L
    private var pendingRestoreIndex: Int = -1

    init {
        setBackgroundColor(Color.BLACK)
        // The cached session is used first. Otherwise the session is loaded from storage and
        // written back to `AppState`. With no session, the user id stays 0 and the login overlay
        // is shown.
        val sess = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
        sessionUserId = sess?.userId ?: 0L
        sessionToken = sess?.sessionToken
        // A null Bundle gives a null state, which means a fresh start with first-item focus.
        restoreState = GridRestoreState.fromBundle(state)
        restoreState?.let {
            lastFocusedIndex = it.focusedIndex
            lastFocusedId = it.focusedId
            pendingRestoreIndex = it.focusedIndex
            pendingRestoreId = it.focusedId
        }

        val root = FrameLayout(ctx).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            // Right-to-left layout makes the grid fill from the right, so position 0 is the
            // top-right cell.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = false
            clipToPadding = false
        }
        addView(root)

        if (menuGutterPx < 0) menuGutterPx = dp(72)
        // The header and the grid begin beside the side menu, whose width the column math leaves out.
        root.setPaddingRelative(menuGutterPx, 0, 0, 0)
        val pad = dp(12)

        headerWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.TOP }
            setPaddingRelative(pad, dp(18), pad, dp(6))
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(Color.BLACK)
            clipChildren = false
            clipToPadding = false
            // The elevation keeps the header drawn above the grid, which scrolls underneath it.
            elevation = dp(10).toFloat()
        }

        headerWrap.addView(
            TextView(ctx).apply {
                text = "لیست تماشا"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                typeface = NativeFonts.bold(ctx) ?: typeface
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                gravity = Gravity.RIGHT
                textDirection = View.TEXT_DIRECTION_RTL
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END
                bottomMargin = dp(5)
            }
        )

        headerWrap.addView(TextView(ctx).apply {
            text = "فیلم‌ها و سریال‌های نشان‌شده"
            textSize = 11f
            setTextColor(0xFF999999.toInt())
            typeface = NativeFonts.medium(ctx)
            gravity = Gravity.START
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        root.addView(headerWrap)

        val spanCount = 6
        val screenW = resources.displayMetrics.widthPixels
        val colGap = dp(12)
        val rowGap = dp(14)
        val infoH = dp(36)
        val available = (screenW - menuGutterPx - pad - pad).coerceAtLeast(0)
        // With a screen 1920px wide at 1px per dp, `available` is 1920-72-12-12 = 1824 and `colW`
        // is (1824-60)/6 = 294. The poster is then 294x441, and the cell is 441+36 = 477 tall. On
        // narrow screens the column never drops below 100dp.
        val colW = ((available - colGap * (spanCount - 1)) / spanCount).coerceAtLeast(dp(100))
        val posterW = colW.coerceAtLeast(dp(90))
        val posterH = (posterW * 1.5f).toInt()
        val cellH = posterH + infoH
        val gridContentW = colW * spanCount + colGap * (spanCount - 1)
        // The leftover width is split between both sides to center the grid, with the odd pixel
        // going to the right. In the 1920px example the grid fills exactly 1824px, so `freeW` is
        // 0.
        val freeW = (available - gridContentW).coerceAtLeast(0)
        val leftPadGrid = pad + freeW / 2
        val rightPadGrid = pad + (freeW - freeW / 2)
        // The header gets the same side padding as the grid, so the title lines up with the poster
        // columns.
        headerWrap.setPaddingRelative(leftPadGrid, dp(18), rightPadGrid, dp(6))

        // The click handler ignores callbacks whose position no longer holds the same item. It
        // records the item and saves the screen state before opening it, so coming back can
        // refocus this poster.
        gridAdapter = WatchlistAdapter(items, NativeImageLoader.get(ctx), { item, pos ->
            if (!isAdapterIndexCurrent(item, pos)) return@WatchlistAdapter
            lastFocusedIndex = pos
            lastFocusedId = item.id
            pendingRestoreId = item.id
            pendingRestoreIndex = pos
            pushState()
            openSingle(item.id)
        }, { item, pos ->
            if (!isAdapterIndexCurrent(item, pos)) return@WatchlistAdapter
            if (pendingRestoreId > 0L && item.id != pendingRestoreId) {
                return@WatchlistAdapter
            }
            lastFocusedIndex = pos
            lastFocusedId = item.id
            maybePreloadAround(pos)
        }).also {
            it.setItemSize(colW, cellH, posterW, posterH, infoH)
        }

        val grid = FocusLockRecyclerView(ctx).apply {
            id = View.generateViewId()
            // Saving is turned off because this view saves its own scroll and focus state through
            // `captureState`.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            layoutManager = GridLayoutManager(ctx, spanCount)
            adapter = gridAdapter
            setHasFixedSize(true)
            itemAnimator = null
            setItemViewCacheSize(24)
            recycledViewPool.setMaxRecycledViews(0, 36)
            preserveFocusAfterLayout = false
            // Without a saved state, child focus is blocked until `maybeInitialFocus` runs after
            // the first page. This stops an arbitrary cell from taking focus while the grid is
            // still empty.
            descendantFocusability = if (restoreState == null) {
                ViewGroup.FOCUS_BLOCK_DESCENDANTS
            } else {
                ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            isFocusable = restoreState != null
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipChildren = true
            clipToPadding = true
            setPaddingRelative(leftPadGrid, dp(12), rightPadGrid, dp(24))
            addItemDecoration(GridSpacingDecoration(colGap, rowGap))
        }
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                val total = lm.itemCount
                val last = lm.findLastVisibleItemPosition()
                // The next page is requested when the last visible position is within 12 of the
                // end. With 36 items loaded, that means once position 24 is visible.
                if (total > 0 && last >= total - 12) {
                    maybeLoadNext()
                }
            }
        })
        gridRv = grid
        root.addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
            // The 80dp top margin leaves room for the header, which is then brought to the front.
            topMargin = dp(80)
        })
        headerWrap.bringToFront()

        val loaderW = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderH = NativeBrandLoader.largeLoaderHeightPx(ctx)
        loadingView = NativeBrandLoader.create(ctx, loaderW, loaderH).apply { visibility = View.GONE }
        addView(loadingView, LayoutParams(loaderW, loaderH, Gravity.CENTER))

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
        val moreProgress = ProgressBar(ctx).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
        }
        val moreLabel = TextView(ctx).apply {
            text = "در حال بارگیری بیشتر..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        loadingMoreBox.addView(moreProgress, LinearLayout.LayoutParams(dp(22), dp(22)))
        loadingMoreBox.addView(moreLabel, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
        // The "loading more" box sits at the bottom over the grid. It is neither clickable nor
        // focusable, so it never takes D-pad focus from the posters.
        loadingMoreOverlay = FrameLayout(ctx).apply {
            visibility = View.GONE
            isClickable = false
            isFocusable = false
            addView(loadingMoreBox, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = dp(18)
            })
        }
        addView(loadingMoreOverlay, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        stateOverlay = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        stateText = TextView(ctx).apply {
            setTextColor(0xE6FFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        stateButton = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
            isFocusable = true
            isFocusableInTouchMode = true
            setPadding(dp(18), dp(10), dp(18), dp(10))
            background = GradientDrawable().apply {
                setColor(0x1AFFFFFF)
                cornerRadius = dp(12).toFloat()
                setStroke(dp(1), 0x55FFFFFF)
            }
        }
        stateOverlay.addView(stateText)
        stateOverlay.addView(stateButton, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
        })
        addView(stateOverlay)

        // Without a user id, no request is made. Only the overlay with the login button is shown,
        // and `init` stops here.
        if (sessionUserId <= 0L) {
            showState(
                "برای مشاهده لیست تماشا، ابتدا وارد حساب شوید.",
                "ورود به حساب"
            ) { onRequireLogin?.invoke() }
        } else
            resetAndLoad()
    }

    /**
     * The message text passes through `UserVisibleError.sanitize` with a fixed fallback. When a
     * button is shown, focus moves to it on the next frame, after it becomes visible. The grid's
     * focus is blocked so D-pad input stays on the overlay.
     */
    private fun showState(message: String, buttonText: String?, onClick: (() -> Unit)?) {
        stateText.text = UserVisibleError.sanitize(message, "خطا در دریافت اطلاعات")
        if (!buttonText.isNullOrBlank()) {
            stateButton.visibility = View.VISIBLE
            stateButton.text = buttonText
            stateButton.setOnClickListener { onClick?.invoke() }
            stateButton.post { stateButton.requestFocus() }
        } else {
            stateButton.visibility = View.GONE
            stateButton.setOnClickListener(null)
        }
        stateOverlay.visibility = View.VISIBLE
        gridRv.isFocusable = false
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    /**
     * Re-opens grid focus, which `showState` had blocked.
     */
    private fun hideState() {
        stateOverlay.visibility = View.GONE
        gridRv.isFocusable = true
        gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * The adapter is told about the removal before the reload starts, so the grid shows no stale
     * positions while page 1 loads.
     */
    private fun resetAndLoad() {
        val oldSize = items.size
        if (oldSize > 0) {
            items.clear()
            gridAdapter.notifyItemRangeRemoved(0, oldSize)
        } else {
            items.clear()
        }
        currentPage = 1
        hasMore = true
        loadPage(1, reset = true)
    }

    private fun maybeLoadNext() {
        // Paging is skipped while a request is in flight or after a short page. Otherwise the next
        // page after `currentPage` is requested.
        if (loading || !hasMore) return
        loadPage(currentPage + 1, reset = false)
    }

    private fun loadPage(page: Int, reset: Boolean) {
        // At most one request is in flight. Later callers return silently, and the restore chain
        // retries after each page completes.
        if (loading) return
        if (sessionUserId <= 0L) return
        loading = true
        // A reset shows the large centered loader. Appending a page shows only the small bottom
        // overlay.
        if (reset) {
            headerWrap.visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE
            loadingMoreOverlay.visibility = View.GONE
        } else {
            loadingMoreOverlay.visibility = View.VISIBLE
        }
        executor.execute {
            runCatching {
                val query = mapOf(
                    "userID" to sessionUserId.toString(),
                    "page" to page.toString(),
                    "per_page" to PER_PAGE.toString()
                )
                val headers = mutableMapOf<String, String>()
                val token = sessionToken
                // The session headers are only sent when a token exists. The user id always
                // travels in the query.
                if (!token.isNullOrBlank()) {
                    headers["x-fk-user-id"] = sessionUserId.toString()
                    headers["x-fk-session"] = token
                }
                val response = FkApiClient.signedRequest(
                    apiBase,
                    "/watchlist",
                    "GET",
                    query,
                    headers
                )
                QueryResponseParser.parseItems(response)
            }.onSuccess { nextItems ->
                mainHandler.post {
                    // `items` is cleared again here on the main thread. The scroll listener
                    // cannot have changed it meanwhile, but a reset must leave nothing from
                    // before the request.
                    if (reset) {
                        val oldSize = items.size
                        items.clear()
                        if (oldSize > 0) gridAdapter.notifyItemRangeRemoved(0, oldSize)
                    }
                    val prevSize = items.size
                    items.addAll(nextItems)
                    if (nextItems.isNotEmpty()) {
                        gridAdapter.notifyItemRangeInserted(prevSize, nextItems.size)
                    }
                    currentPage = page
                    // A full page of 36 means more may exist, while a page of 20 ends paging. An
                    // exactly empty last page leaves `hasMore` false and adds nothing.
                    hasMore = nextItems.size >= PER_PAGE
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    // An empty first page shows the empty-list message with a retry button. Any
                    // other result hides the overlay, including one left by an earlier error.
                    if (items.isEmpty() && page == 1) {
                        showState(
                            "هنوز فیلم یا سریالی نشان نکرده‌اید.",
                            "تلاش دوباره"
                        ) { resetAndLoad() }
                    } else {
                        hideState()
                    }
                    if (restoreState == null && page == 1) {
                        maybeInitialFocus()
                    }
                    // Restore is tried first and paging second. Each page that arrives either
                    // applies the saved position or requests the next page, until the saved page
                    // is loaded or the pages run out.
                    maybeApplyRestore()
                    maybeLoadMoreForRestore()
                }
            }.onFailure {
                mainHandler.post {
                    // A failure on any page clears the loading flags and shows the error overlay.
                    // Its retry button reloads from page 1, discarding the loaded items.
                    loading = false
                    headerWrap.visibility = View.VISIBLE
                    loadingView.visibility = View.GONE
                    loadingMoreOverlay.visibility = View.GONE
                    showState(
                        "خطا در دریافت اطلاعات",
                        "تلاش دوباره"
                    ) { resetAndLoad() }
                }
            }
        }
    }

    /**
     * Fetches one more page while the saved page number is beyond what has been loaded. For
     * example, a state saved on page 3 triggers loads of pages 2 and 3 in turn.
     */
    private fun maybeLoadMoreForRestore() {
        val state = restoreState ?: return
        if (restoreApplied) return
        if (state.page <= currentPage) return
        if (!loading && hasMore) {
            loadPage(currentPage + 1, reset = false)
        }
    }

    private fun maybeApplyRestore() {
        val state = restoreState ?: return
        if (restoreApplied) return
        if (items.isEmpty()) return
        // The restore waits until enough pages are loaded. It also proceeds early if the list
        // ended before the saved page.
        if (currentPage < state.page && hasMore) return

        var found = -1
        if (state.focusedId > 0) {
            found = items.indexOfFirst { it.id == state.focusedId }
        }
        // The saved id is looked up first, because its index may have shifted. If the id is gone,
        // the saved index is used, clamped into the loaded range.
        val idx = (if (found < 0) state.focusedIndex else found).coerceIn(0, items.lastIndex)
        if (items.size <= idx) return

        // The state is marked used before scrolling, so later page loads do not restore again.
        restoreApplied = true
        restoreState = null

        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // Each step waits for a layout pass. First the saved first-visible row and offset are
        // restored. Then the target cell is focused if it is attached. If not, the grid scrolls to
        // it and focus is tried once more after the next layout.
        gridRv.post {
            runCatching { lm.scrollToPositionWithOffset(state.firstVisible, state.firstOffset) }
                .onFailure { gridRv.scrollToPosition(idx) }
            gridRv.post {
                val holder = gridRv.findViewHolderForAdapterPosition(idx)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    gridRv.scrollToPosition(idx)
                    gridRv.post {
                        gridRv.findViewHolderForAdapterPosition(idx)?.itemView?.requestFocus()
                    }
                }
            }
        }
    }

    /**
     * Stores this screen under the key "watchlist" together with `apiBase` and the captured
     * Bundle, so the screen can be rebuilt with that Bundle as `state`.
     */
    private fun pushState() {
        val state = captureState()
        NativeScreenStateStore.push(
            NativeScreenState(
                "watchlist",
                Bundle().apply { putString("apiBase", apiBase) },
                state
            )
        )
    }

    /**
     * The Bundle keys match `GridRestoreState.fromBundle`. The layout manager's own state is also
     * kept in memory for `restoreLastFocus`.
     */
    fun captureState(): Bundle {
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return Bundle()
        val firstVisible = lm.findFirstVisibleItemPosition().coerceAtLeast(0)
        val view = lm.findViewByPosition(firstVisible)
        // The offset is measured from the grid's top padding, matching how
        // `scrollToPositionWithOffset` applies it on restore.
        val offset = if (view != null) view.top - gridRv.paddingTop else 0
        lastFirstVisible = firstVisible
        lastFirstOffset = offset
        lastLayoutState = lm.onSaveInstanceState()
        return Bundle().apply {
            putInt("focusedIndex", lastFocusedIndex)
            putLong("focusedId", lastFocusedId)
            putInt("firstVisible", firstVisible)
            putInt("firstOffset", offset)
            putInt("page", currentPage)
        }
    }

    /**
     * Uses the host callback when one is given. Otherwise it opens the item through an in-app deep
     * link.
     */
    private fun openSingle(postId: Long) {
        if (onOpenSingle != null) {
            onOpenSingle.invoke(postId)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("filmkio://content/$postId")).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // `setPackage` limits the intent to this app. `CLEAR_TOP` and `NEW_TASK` allow
            // starting it from a non-Activity context.
            setPackage(ctx.packageName)
        }
        ctx.startActivity(intent)
        val activity = ctx as? Activity ?: return
        // The hosting Activity is finished on the next main-loop turn, after `startActivity` has
        // returned.
        mainHandler.post {
            if (!activity.isFinishing && !activity.isDestroyed) activity.finish()
        }
    }

    /**
     * Starts poster downloads for the 12 items after the focused one, at the adapter's poster
     * size, so they are cached before scrolling reaches them.
     */
    private fun maybePreloadAround(index: Int) {
        if (index < 0 || index >= items.size || items.isEmpty()) return
        val now = System.currentTimeMillis()
        // Runs are throttled to one every 120ms, so holding the D-pad does not queue requests for
        // every cell passed.
        if (now - lastPreloadAt < 120) return
        lastPreloadAt = now
        // For index 5 with 30 items loaded, posters 6..17 are fetched. Near the end, both bounds
        // clamp to the last index, and the last item itself gets no preload.
        val start = (index + 1).coerceAtLeast(0).coerceAtMost(items.lastIndex)
        val end = (index + 12).coerceAtLeast(0).coerceAtMost(items.lastIndex)
        if (start > end) return
        val loader = NativeImageLoader.get(ctx)
        for (i in start..end) {
            val poster = items[i].poster ?: continue
            loader.enqueue(
                ImageRequest.Builder(ctx)
                    .data(poster)
                    .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
                    .allowHardware(false)
                    .build()
            )
        }
    }

    /**
     * Converts dp to pixels with the display density, truncating the result.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics
    ).toInt()

    /**
     * Runs once, after the first page of a fresh start. It focuses the first cell and then
     * unblocks the grid's child focus, which `init` had blocked.
     */
    private fun maybeInitialFocus() {
        if (initialFocusDone) return
        initialFocusDone = true
        gridRv.post {
            gridRv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            gridRv.isFocusable = true
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Removes any pending restore listener and timeout so they cannot act on a detached grid, then
     * stops the background thread.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null
        executor.shutdownNow()
    }

    /**
     * Refocuses the last item when the screen is shown again. The target is chosen by the pending
     * or last focused id first, then by the pending or last index, clamped to the loaded items.
     */
    fun restoreLastFocus() {
        if (items.isEmpty()) return
        gridRv.stopScroll()
        val targetId = pendingRestoreId.takeIf { it > 0L } ?: lastFocusedId
        if (targetId > 0L) {
            pendingRestoreId = targetId
        }
        val idx = if (targetId > 0L) {
            items.indexOfFirst { it.id == targetId }
        } else {
            -1
        }
        val targetIndex = (if (idx >= 0) idx else pendingRestoreIndex.takeIf { it >= 0 } ?: lastFocusedIndex)
            .coerceIn(0, items.lastIndex)
        val lm = gridRv.layoutManager as? GridLayoutManager ?: return
        // Child focus is blocked and focus-driven scrolling is suppressed, so focus lands on the
        // RecyclerView itself. Otherwise an arbitrary cell could take focus and scroll the grid
        // before the saved layout is restored.
        gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        gridRv.isFocusable = true
        gridRv.isFocusableInTouchMode = true
        gridRv.suppressFocusScroll = true
        gridRv.clearFocus()
        gridRv.requestFocus()
        // The saved layout-manager state is applied after the current layout. Then, one frame
        // later, the target cell is focused.
        gridRv.post {
            lastLayoutState?.let { lm.onRestoreInstanceState(it) }
            gridRv.post { focusWhenAttached(targetIndex) }
        }
    }

    /**
     * Any earlier wait is cancelled first, so only one listener and one timeout exist at a time.
     */
    private fun focusWhenAttached(index: Int) {
        restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
        restoreAttachListener = null
        restoreTimeout?.let { mainHandler.removeCallbacks(it) }
        restoreTimeout = null

        // Once the cell has focus, the pending target and the scroll suppression are cleared,
        // which lets normal focus tracking resume.
        fun tryFocus(view: View) {
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            view.requestFocus()
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
        }

        val existing = gridRv.findViewHolderForAdapterPosition(index)
        if (existing != null) {
            tryFocus(existing.itemView)
            return
        }

        // Wait until the item is attached before focusing it.
        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            // Only the target position ends the wait. The focus call is posted so it runs after
            // the child's attach and layout have finished.
            override fun onChildViewAttachedToWindow(view: View) {
                if (gridRv.getChildAdapterPosition(view) == index) {
                    gridRv.removeOnChildAttachStateChangeListener(this)
                    restoreAttachListener = null
                    gridRv.post { tryFocus(view) }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) = Unit
        }
        restoreAttachListener = listener
        gridRv.addOnChildAttachStateChangeListener(listener)
        val lm = gridRv.layoutManager as? GridLayoutManager
        if (lm != null) {
            val first = lm.findFirstVisibleItemPosition()
            val last = lm.findLastVisibleItemPosition()
            // The grid scrolls only when the target is off screen, leaving a 12dp offset from the
            // top. A visible target is left where the restored layout put it.
            if (first == RecyclerView.NO_POSITION || index < first || index > last) {
                lm.scrollToPositionWithOffset(index, dp(12))
            }
        }
        // If the target never attaches within 900ms, the wait is dropped and focus handling
        // returns to normal without moving focus.
        val timeout = Runnable {
            restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
            restoreAttachListener = null
            pendingRestoreId = -1L
            pendingRestoreIndex = -1
            gridRv.suppressFocusScroll = false
            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        restoreTimeout = timeout
        mainHandler.postDelayed(timeout, 900L)
    }

    /**
     * Every cell gets half the gap on each side, so neighbouring cells end up a full `colGap` or
     * `rowGap` apart and the outer edges get half.
     */
    private class GridSpacingDecoration(private val colGap: Int, private val rowGap: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val half = colGap / 2
            outRect.left = half
            outRect.right = half
            outRect.top = rowGap / 2
            outRect.bottom = rowGap / 2
        }
    }

    private data class GridRestoreState(
        val focusedIndex: Int,
        val focusedId: Long,
        val firstVisible: Int,
        val firstOffset: Int,
        val page: Int
    ) {
        companion object {
            /**
             * Any missing key takes a default: index 0, no id, top of the grid, page 1.
             */
            fun fromBundle(b: Bundle?): GridRestoreState? {
                if (b == null) return null
                return GridRestoreState(
                    focusedIndex = b.getInt("focusedIndex", 0),
                    focusedId = b.getLong("focusedId", -1L),
                    firstVisible = b.getInt("firstVisible", 0),
                    firstOffset = b.getInt("firstOffset", 0),
                    page = b.getInt("page", 1)
                )
            }
        }
    }

    /**
     * While `suppressFocusScroll` is set, a focused child does not scroll itself into view. This
     * keeps a restored scroll position from jumping when focus is given during a restore.
     */
    private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
        var suppressFocusScroll: Boolean = false

        override fun requestChildRectangleOnScreen(
            child: View,
            rect: Rect,
            immediate: Boolean
        ): Boolean {
            if (suppressFocusScroll) return false
            return super.requestChildRectangleOnScreen(child, rect, immediate)
        }
    }

    /**
     * Adapter callbacks can carry a position from before the list changed. They are acted on only
     * if that position still holds an item with the same id.
     */
    private fun isAdapterIndexCurrent(item: QueryItem, index: Int): Boolean {
        if (index !in items.indices) return false
        val current = items.getOrNull(index) ?: return false
        return current.id == item.id
    }
}
