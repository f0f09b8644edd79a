/*
 * Shows the signed-in user's watch history as a five-column, right-to-left poster grid with
 * paging, per-item actions and focus restoration for a D-pad. The init block builds the header,
 * grid, loaders and state overlay, then either shows a login prompt or starts loadPage, which
 * fetches 20 items per page on a single background thread and applies them on the main thread.
 * Clicking a card saves grid state through pushState and opens a dialog offering to continue
 * watching or to remove the item. Focus is brought back either from a saved Bundle
 * (maybeApplyRestore) or after the dialog closes (restoreLastFocus), and both end in
 * focusWhenAttached.
 */
package com.daldeno.nativescreen.history

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.daldeno.AppState
import com.daldeno.SessionStore
import com.daldeno.SilentTvDialog
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.NativeScreenState
import com.daldeno.nativescreen.NativeScreenStateStore
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Page size for history requests.
 */
private const val PER_PAGE = 20

/**
 * The optional callbacks take priority over built-in navigation: onOpenSingle receives a post id,
 * onOpenPlayer receives post id, content type, title, season and part, and onRequireLogin is run
 * by the login button; when a callback is null a fallback path is used or the button does nothing.
 * A negative menuGutterPx means the 72dp default gutter.
 */
class HistoryScreenView(
  private val ctx: Context,
  private val apiBase: String,
  state: Bundle?,
  menuGutterPx: Int = -1,
  private val onOpenSingle: ((Long) -> Unit)? = null,
  private val onOpenPlayer: ((Long, String, String, Int, Int) -> Unit)? = null,
  private val onRequireLogin: (() -> Unit)? = null
) : FrameLayout(ctx) {

  // 5 columns
  private val columns = 5

  /**
   * All UI and list mutations are posted here, so items and the adapter are only touched on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread runs page loads and removals one after another; it is shut down when the view
   * leaves the window.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Backing list shared with the adapter by reference, so every change here must be followed by
   * the matching notify call.
   */
  private val items = ArrayList<HistoryItem>()

  /**
   * Becomes false once a page returns fewer than 20 items; it stops both scroll paging and restore
   * paging.
   */
  private var hasMore: Boolean = true
  private var currentPage: Int = 1
  /**
   * Set before a request is queued and cleared in both result paths; while true, any further
   * loadPage call returns at once.
   */
  private var loading: Boolean = false
  /**
   * Last card that really took focus, kept as both position and id so a restore can fall back to
   * the index when the id is gone.
   */
  private var lastFocusedIndex: Int = 0
  private var lastFocusedId: Long = -1L

  /**
   * Target of an unfinished focus restore, with -1 meaning none; while the id is positive, focus
   * events from other cards are ignored.
   */
  private var pendingRestoreId: Long = -1L
  private var pendingRestoreIndex: Int = -1

  /**
   * Makes maybeInitialFocus run at most once, even though every first-page load calls it.
   */
  private var initialFocusDone: Boolean = false

  /**
   * Snapshot written by captureState and read back by fromBundle; the keys in both places must
   * stay identical.
   */
  private data class GridRestoreState(
    val focusedIndex: Int,
    val focusedId: Long,
    val firstVisible: Int,
    val firstOffset: Int,
    val page: Int
  ) {
    companion object {
      /**
       * A null bundle means a fresh screen; any missing key falls back to index 0, id -1, first
       * row 0, offset 0 and page 1.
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
   * Cleared to null once it has been applied, which also turns off the paging that restore
   * triggers.
   */
  private var restoreState: GridRestoreState? = GridRestoreState.fromBundle(state)
  private var restoreApplied: Boolean = false

  private var lastFirstVisible: Int = 0
  private var lastFirstOffset: Int = 0
  /**
   * The layout manager's own saved state from the last captureState, reapplied by restoreLastFocus
   * after the dialog closes.
   */
  private var lastLayoutState: Parcelable? = null

  /**
   * At most one attach listener and one timeout exist at a time; focusWhenAttached and
   * onDetachedFromWindow remove the old ones before anything else.
   */
  private var restoreAttachListener: RecyclerView.OnChildAttachStateChangeListener? = null
  private var restoreTimeout: Runnable? = null

  /**
   * A userId of 0 or less means no session; the init block then shows the login state and loadPage
   * refuses to run.
   */
  private var sessionUserId: Long = 0L
  private var sessionToken: String = ""

  private var actionDialog: Dialog? = null
  /**
   * Set by the dialog's action buttons so that dismissing the dialog does not pull focus back into
   * the grid while another screen is opening.
   */
  private var skipDialogRestore: Boolean = false

  private lateinit var headerWrap: LinearLayout
  private lateinit var gridRv: FocusLockRecyclerView
  private lateinit var loadingView: View   // initial big loader (centered)
  private lateinit var loadingMoreOverlay: FrameLayout
  private lateinit var loadingMoreBox: LinearLayout

  private lateinit var stateOverlay: LinearLayout
  private lateinit var stateText: TextView
  private lateinit var stateButton: TextView

  private lateinit var gridAdapter: HistoryAdapter

  // anti-spam for thumbnail preloading
  private var lastPreloadAt: Long = 0L

  /**
   * Every card gets half the gap on each side, so two neighbours are a full gap apart; with colGap
   * 12 each side gets 6, and the outer columns keep a half-gap margin.
   */
  private class GridSpacingDecoration(
    private val colGap: Int,
    private val rowGap: Int
  ) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
      outRect.left = colGap / 2
      outRect.right = colGap / 2
      outRect.top = rowGap / 2
      outRect.bottom = rowGap / 2
    }
  }

  // Prevent RecyclerView from auto-scrolling to focused child
  private class FocusLockRecyclerView(ctx: Context) : RecyclerView(ctx) {
    /**
     * While true, focus changes inside the grid do not scroll it, so a restored scroll position is
     * not pulled away by a card taking focus.
     */
    var suppressFocusScroll: Boolean = false
    override fun requestChildRectangleOnScreen(child: View, rect: Rect, immediate: Boolean): Boolean {
      if (suppressFocusScroll) return false
      return super.requestChildRectangleOnScreen(child, rect, immediate)
    }
  }

  /**
   * Copies any saved focus target into the pending fields first, so early focus events from other
   * cards are ignored until the restore finishes.
   */
  init {
    restoreState?.let {
      lastFocusedIndex = it.focusedIndex
      lastFocusedId = it.focusedId
      pendingRestoreIndex = it.focusedIndex
      pendingRestoreId = it.focusedId
    }

    // BLACK root
    setBackgroundColor(0xFF000000.toInt())

    // session
    val session = AppState.session ?: SessionStore.load(ctx)
    // Caches a session loaded from disk in AppState so later reads, such as removeFromHistory, see
    // the same one.
    if (AppState.session == null) AppState.session = session
    sessionUserId = session?.userId ?: 0L
    sessionToken = session?.sessionToken.orEmpty()

    // content container (RTL)
    val content = FrameLayout(ctx).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      layoutDirection = LAYOUT_DIRECTION_RTL
      clipChildren = false
      clipToPadding = false
    }
    addView(content)

    // Title text direction/alignment
    val tvDir = View.TEXT_DIRECTION_RTL
    val tvAlign = View.TEXT_ALIGNMENT_VIEW_START

    // The start padding leaves room for a side menu; the same gutter is subtracted from the screen
    // width for the column math below.
    val gutter = if (menuGutterPx >= 0) menuGutterPx else dp(72)
    content.setPaddingRelative(gutter, 0, 0, 0)
    val side = dp(24)

    val title = TextView(ctx).apply {
      text = "سابقهٔ تماشا"
      setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
      typeface = NativeFonts.bold(ctx) ?: typeface
      layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
      gravity = Gravity.RIGHT
      textDirection = tvDir
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      textAlignment = tvAlign
    }

    headerWrap = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        gravity = Gravity.TOP
      }
      // RTL: start=side means right padding in RTL automatically
      setPaddingRelative(side, dp(18), side, dp(6))
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      setBackgroundColor(0xFF000000.toInt())
      clipChildren = false
      clipToPadding = false
      elevation = dp(10).toFloat()
    }
    headerWrap.addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.END
      bottomMargin = dp(5)
    })

    val subtitle = TextView(ctx).apply {
      text = "ادامهٔ فیلم‌ها و سریال‌هایی که دیده‌اید"
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
      setTextColor(0xFF999999.toInt())
      typeface = NativeFonts.medium(ctx)
      gravity = Gravity.START
    }
    headerWrap.addView(subtitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    content.addView(headerWrap)

    // Card size comes from the full screen width, not the measured view. At density 1 on a 1920px
    // screen: 1920 - 72 - 24 - 24 = 1800, minus 4 gaps of 12 gives 1752, /5 = 350 wide, thumb 196
    // tall, card 196 + 54 = 250.
    val screenW = resources.displayMetrics.widthPixels
    val postGap = dp(12)
    val rowGap = dp(16)

    val availableW = max(0, screenW - gutter - side - side)
    val totalGap = postGap * (columns - 1)
    // A floor of 140px per card keeps posters usable on narrow screens, even if the five columns
    // then overflow the space.
    val postW = max(140, (availableW - totalGap) / columns)

    val thumbW = max(80, postW)
    val thumbH = max(80, (thumbW * 0.56f).toInt())
    val textAreaH = dp(54)
    val cardH = thumbH + textAreaH

    // Both callbacks first check that the reported position still holds the same item, because
    // positions shift after a removal.
    gridAdapter = HistoryAdapter(
      items = items,
      imageLoader = NativeImageLoader.get(ctx),
      onItemClick = { item, pos ->
        if (!isAdapterIndexCurrent(item, pos)) return@HistoryAdapter
        lastFocusedIndex = pos
        lastFocusedId = item.id
        pendingRestoreId = item.id
        pendingRestoreIndex = pos
        pushState()
        showHistoryActions(item)
      },
      onItemFocus = { item, pos ->
        if (!isAdapterIndexCurrent(item, pos)) return@HistoryAdapter
        // If restore is pending, ignore early transient focus events to avoid stealing scroll.
        val pend = pendingRestoreId
        if (pend > 0L && item.id != pend) return@HistoryAdapter

        lastFocusedIndex = pos
        lastFocusedId = item.id

        // Preload thumbnails of the next items.
        maybePreloadAround(pos)
      }
    )

    gridAdapter.setItemSize(postW, cardH, thumbW, thumbH)

    // Own view-state saving is turned off because scroll and focus are restored by hand from the
    // restore state.
    gridRv = FocusLockRecyclerView(ctx).apply {
      id = View.generateViewId()
      isSaveEnabled = false
      isSaveFromParentEnabled = false
      layoutManager = GridLayoutManager(ctx, columns)
      adapter = gridAdapter

      // performance
      setHasFixedSize(true)
      itemAnimator = null
      setItemViewCacheSize(20)
      // View type 0 is assumed for every card, so the pool can keep up to 30 cards for reuse.
      recycledViewPool.setMaxRecycledViews(0, 30)

      // focus stability
      preserveFocusAfterLayout = false
      // Without a restore, card focus stays blocked until maybeInitialFocus opens it after the
      // first page; with a restore, cards may take focus at once.
      descendantFocusability = if (restoreState == null) ViewGroup.FOCUS_BLOCK_DESCENDANTS else ViewGroup.FOCUS_AFTER_DESCENDANTS
      isFocusable = restoreState != null

      // RTL
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      clipChildren = true
      clipToPadding = true

      // content padding (RTL start=right)
      setPaddingRelative(side, dp(12), side, dp(24))

      addItemDecoration(GridSpacingDecoration(colGap = postGap, rowGap = rowGap))

      // Fetches the next page once the last visible card is within 8 of the end; with 20 items
      // loaded, that happens when card 12 becomes visible.
      addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
          val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
          val total = lm.itemCount
          val lastVisible = lm.findLastVisibleItemPosition()
          if (total <= 0) return
          if (lastVisible >= total - 8) {
            maybeLoadNext()
          }
        }
      })
    }

    // The 80dp top margin places the grid below the header, which is brought to the front and
    // raised so it draws above the grid.
    content.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
      topMargin = dp(80)
    })

    // Put header above grid in z-order, but keep it non-blocking.
    headerWrap.bringToFront()

    // big initial loader centered on screen
    val largeLoaderWidth = NativeBrandLoader.largeLoaderWidthPx(ctx)
    val largeLoaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)
    // The full-screen loader is used only for a reset load; later pages use the small bottom
    // overlay built below.
    loadingView = NativeBrandLoader.create(ctx, largeLoaderWidth, largeLoaderHeight).apply {
      visibility = View.GONE
    }
    addView(loadingView, LayoutParams(largeLoaderWidth, largeLoaderHeight).apply {
      gravity = Gravity.CENTER
    })

    // "loading more" overlay at bottom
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
    val pb = ProgressBar(ctx).apply {
      isIndeterminate = true
      indeterminateTintList = ColorStateList.valueOf(0xE6FFFFFF.toInt())
    }
    val moreTxt = TextView(ctx).apply {
      text = "در حال بارگیری بیشتر..."
      setTextColor(0xCCFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
      gravity = Gravity.CENTER
      typeface = NativeFonts.medium(ctx) ?: typeface
    }
    loadingMoreBox.addView(pb, LinearLayout.LayoutParams(dp(22), dp(22)))
    loadingMoreBox.addView(moreTxt, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(8)
    })

    // The overlay is neither clickable nor focusable, so cards stay reachable while more items
    // load.
    loadingMoreOverlay = FrameLayout(ctx).apply {
      visibility = View.GONE
      isClickable = false
      isFocusable = false
    }
    loadingMoreOverlay.addView(loadingMoreBox, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      bottomMargin = dp(18)
    })
    addView(loadingMoreOverlay, LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT
    ))

    // state overlay
    stateOverlay = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      visibility = View.GONE
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    stateText = TextView(ctx).apply {
      setTextColor(0xE6FFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
      gravity = Gravity.CENTER
      typeface = NativeFonts.medium(ctx) ?: typeface
    }
    stateButton = TextView(ctx).apply {
      setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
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

    // Without a user id no request is made; the button only invokes onRequireLogin.
    if (sessionUserId <= 0L) {
      showState("برای مشاهده سابقهٔ تماشا، ابتدا وارد حساب شوید.", "ورود به حساب") { onRequireLogin?.invoke() }
    } else {
      resetAndLoad()
    }
  }

  /**
   * Messages pass through UserVisibleError.sanitize with a generic fallback. When a button is
   * shown it takes focus after layout, and the grid is closed to focus so the D-pad cannot move to
   * cards hidden under the overlay.
   */
  private fun showState(message: String, button: String?, onClick: (() -> Unit)?) {
    stateText.text = UserVisibleError.sanitize(message, "خطا در دریافت اطلاعات")
    if (!button.isNullOrBlank()) {
      stateButton.visibility = View.VISIBLE
      stateButton.text = button
      stateButton.setOnClickListener { onClick?.invoke() }
      stateButton.post { stateButton.requestFocus() }
    } else {
      stateButton.visibility = View.GONE
      stateButton.setOnClickListener(null)
    }
    stateOverlay.visibility = View.VISIBLE
    // avoid focus trap
    gridRv.isFocusable = false
    gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
  }

  /**
   * Undoes showState's focus lock so the grid and its cards can take focus again.
   */
  private fun hideState() {
    stateOverlay.visibility = View.GONE
    gridRv.isFocusable = true
    gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
  }

  /**
   * The adapter is told about the removal before the list is refilled, keeping its count in step
   * with items while the request is running.
   */
  private fun resetAndLoad() {
    val oldCount = items.size
    if (oldCount > 0) {
      items.clear()
      gridAdapter.notifyItemRangeRemoved(0, oldCount)
    } else {
      items.clear()
    }
    currentPage = 1
    hasMore = true
    loadPage(currentPage, reset = true)
  }

  /**
   * Called from the scroll listener on every scroll event; the loading and hasMore checks stop
   * duplicate requests.
   */
  private fun maybeLoadNext() {
    if (loading || !hasMore) return
    loadPage(currentPage + 1, reset = false)
  }

  /**
   * Loads one page of history and merges it into the grid. A reset clears the list again on
   * arrival, and every other page is appended. When it finishes it updates paging, the overlay and
   * focus, and may chain further restore loads.
   */
  private fun loadPage(page: Int, reset: Boolean) {
    if (loading) return
    val userId = sessionUserId
    if (userId <= 0L) return

    // Which loader is shown depends on reset: the centered loader for the first page, the bottom
    // overlay for later pages.
    loading = true
    if (reset) {
      headerWrap.visibility = View.VISIBLE
      loadingView.visibility = View.VISIBLE
      loadingMoreOverlay.visibility = View.GONE
    } else {
      loadingMoreOverlay.visibility = View.VISIBLE
    }

    // Reads sessionUserId once above, and sessionToken here on the worker thread; the response is
    // parsed off the main thread too.
    executor.execute {
      try {
        val query = mapOf(
          "userID" to userId.toString(),
          "page" to page.toString(),
          "per_page" to PER_PAGE.toString()
        )

        // Session headers are sent only when a token exists; otherwise the request relies on the
        // userID query and signing alone.
        val extraHeaders = LinkedHashMap<String, String>().apply {
          if (sessionToken.isNotBlank()) {
            put("x-fk-user-id", userId.toString())
            put("x-fk-session", sessionToken)
          }
        }

        val res = FkApiClient.signedRequest(
          apiBase = apiBase,
          path = "/onlinelist",
          method = "GET",
          query = query,
          headers = extraHeaders
        )

        val newItems = HistoryResponseParser.parseItems(res)

        // Every UI change runs back on the main thread, in the order the single executor finished
        // the requests.
        mainHandler.post {
          if (reset) {
            val old = items.size
            items.clear()
            if (old > 0) gridAdapter.notifyItemRangeRemoved(0, old)
          }
          val start = items.size
          items.addAll(newItems)
          if (newItems.isNotEmpty()) {
            gridAdapter.notifyItemRangeInserted(start, newItems.size)
          }
          currentPage = page
          // A full page of 20 means more may follow; 20 items gives true, 13 gives false, and an
          // empty page ends paging.
          hasMore = newItems.size >= PER_PAGE

          loading = false
          headerWrap.visibility = View.VISIBLE
          loadingView.visibility = View.GONE
          loadingMoreOverlay.visibility = View.GONE

          // An empty first page shows the empty-history message with a retry. Later empty pages
          // just end paging and keep the loaded cards.
          if (items.isEmpty() && page == 1) {
            showState("هنوز چیزی تماشا نکرده‌اید", "تلاش دوباره") { resetAndLoad() }
          } else {
            hideState()
          }

          // Only once when not restoring.
          if (restoreState == null && page == 1) {
            // Called after every first-page load, but the initialFocusDone flag makes it act only
            // once.
            maybeInitialFocus()
          }

          // restore support
          maybeApplyRestore()

          // If restore needs more pages, load them automatically (ensures targetId is present)
          maybeLoadMoreForRestore()
        }
      } catch (e: Throwable) {
        mainHandler.post {
          loading = false
          headerWrap.visibility = View.VISIBLE
          loadingView.visibility = View.GONE
          loadingMoreOverlay.visibility = View.GONE
          // A 401 or 403 is treated like a missing session and leads to the login prompt; every
          // other error offers a retry that reloads from page 1.
          val authFailed = e is FkApiClient.ApiException && (e.code == 401 || e.code == 403)
          if (sessionUserId <= 0L || authFailed) {
            showState("برای مشاهده سابقهٔ تماشا، ابتدا وارد حساب شوید.", "ورود به حساب") { onRequireLogin?.invoke() }
          } else {
            showState("خطا در دریافت اطلاعات", "تلاش دوباره") { resetAndLoad() }
          }
        }
      }
    }
  }

  /**
   * Keeps loading pages one after another until the saved page is reached or paging ends. Each
   * load calls this again, so page 3 triggers pages 2 and 3 in turn.
   */
  private fun maybeLoadMoreForRestore() {
    val rs = restoreState ?: return
    if (restoreApplied) return
    if (rs.page <= currentPage) return
    if (loading || !hasMore) return
    loadPage(currentPage + 1, reset = false)
  }

  /**
   * Applies the saved grid state once enough pages are loaded. It restores the saved first row and
   * offset, then focuses the target card, and clears restoreState so the restore runs only once.
   */
  private fun maybeApplyRestore() {
    val rs = restoreState ?: return
    if (restoreApplied) return
    if (items.isEmpty()) return
    // Waits while saved pages are still missing, unless the server has no more to give.
    if (currentPage < rs.page && hasMore) return

    // The saved id wins over the saved index; if the item is gone, the old index is used, clamped
    // to the list (index 25 in 20 items becomes 19).
    val idx = if (rs.focusedId > 0L) items.indexOfFirst { it.id == rs.focusedId } else -1
    val target = (if (idx >= 0) idx else rs.focusedIndex).coerceIn(0, items.size - 1)
    if (items.size <= target) return

    restoreApplied = true
    restoreState = null

    val lm = gridRv.layoutManager as? GridLayoutManager ?: return
    // The scroll is posted after the data change, and the focus step is posted after the scroll's
    // layout. If the target is not laid out, the grid scrolls to it and tries once more on the
    // next frame.
    gridRv.post {
      try {
        lm.scrollToPositionWithOffset(rs.firstVisible, rs.firstOffset)
      } catch (_: Throwable) {
        gridRv.scrollToPosition(target)
      }
      gridRv.post {
        val vh = gridRv.findViewHolderForAdapterPosition(target)
        if (vh != null) vh.itemView.requestFocus() else {
          gridRv.scrollToPosition(target)
          gridRv.post { gridRv.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
        }
      }
    }
  }

  /**
   * Stores this screen's state under the key "history" with apiBase as its argument, so the screen
   * can be rebuilt when the user navigates back.
   */
  private fun pushState() {
    val bundle = captureState()
    NativeScreenStateStore.push(
      NativeScreenState(
        route = "history",
        params = Bundle().apply {
          putString("apiBase", apiBase)
        },
        state = bundle
      )
    )
  }

  /**
   * Also caches the first row, its offset and the layout manager state in fields, which
   * restoreLastFocus reads later.
   */
  fun captureState(): Bundle {
    val lm = gridRv.layoutManager as? GridLayoutManager ?: return Bundle()
    val fv = lm.findFirstVisibleItemPosition().let { if (it < 0) 0 else it }
    val firstView = lm.findViewByPosition(fv)
    // The offset is measured from inside the top padding, which matches what
    // scrollToPositionWithOffset expects when it is restored.
    val offset = firstView?.let { it.top - gridRv.paddingTop } ?: 0
    lastFirstVisible = fv
    lastFirstOffset = offset
    lastLayoutState = lm.onSaveInstanceState()

    return Bundle().apply {
      putInt("focusedIndex", lastFocusedIndex)
      putLong("focusedId", lastFocusedId)
      putInt("firstVisible", fv)
      putInt("firstOffset", offset)
      putInt("page", currentPage)
    }
  }

  /**
   * The callback, when given, replaces the built-in navigation completely.
   */
  private fun openSingle(postId: Long) {
    if (onOpenSingle != null) {
      onOpenSingle.invoke(postId)
      return
    }
    // The intent is limited to this app's package so no other app can handle the content link.
    val uri = Uri.parse("filmkio://content/$postId")
    val i = Intent(Intent.ACTION_VIEW, uri).apply {
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      setPackage(ctx.packageName)
    }
    ctx.startActivity(i)
    // The host Activity is finished on a later main-loop turn, after the new activity has been
    // started, and only if it is not already closing.
    val host = ctx as? Activity
    if (host != null) {
      mainHandler.post {
        if (!host.isFinishing && !host.isDestroyed) {
          host.finish()
        }
      }
    }
  }

  /**
   * Without a live Activity no dialog can be shown, so the item's page opens directly instead.
   */
  private fun showHistoryActions(item: HistoryItem) {
    val host = ctx as? Activity
    if (host == null || host.isFinishing || host.isDestroyed) {
      openSingle(item.postId)
      return
    }

    // Only one action dialog exists at a time; dismissing the old one also runs its dismiss
    // listener.
    actionDialog?.dismiss()

    val dialog = SilentTvDialog(host)
    val root = FrameLayout(ctx).apply {
      layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
      setBackgroundColor(0x66000000)
    }
    val panel = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(18), dp(16), dp(18), dp(16))
      background = GradientDrawable().apply {
        setColor(0xF2181818.toInt())
        cornerRadius = dp(14).toFloat()
        setStroke(dp(1), 0x33FFFFFF)
      }
    }

    val cont = actionButton("ادامه تماشا")
    val rm = actionButton("حذف از لیست تماشا")

    // Both actions set skipDialogRestore before dismissing, because the listener reads it at once
    // and then clears it.
    cont.setOnClickListener {
      skipDialogRestore = true
      dialog.dismiss()
      openPlayerForItem(item)
    }
    rm.setOnClickListener {
      skipDialogRestore = true
      dialog.dismiss()
      removeFromHistory(item)
    }

    panel.addView(cont)
    panel.addView(rm, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      topMargin = dp(10)
    })

    root.addView(panel, FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER
    })

    dialog.setContentView(root)
    dialog.setCancelable(true)
    // The dialog is closed on key release, not key press, so the press is not passed on to
    // whatever takes focus next.
    dialog.setOnKeyListener { _, keyCode, event ->
      if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
        dialog.dismiss()
        true
      } else false
    }
    // A plain dismiss, such as Back or cancel, puts focus back on the last card; an action button
    // dismiss skips that step.
    dialog.setOnDismissListener {
      actionDialog = null
      if (skipDialogRestore) {
        skipDialogRestore = false
      } else {
        restoreLastFocus()
      }
    }
    // The first button takes focus after the dialog's first layout.
    dialog.show()
    cont.post { cont.requestFocus() }
    actionDialog = dialog
  }

  /**
   * Builds a focusable dialog button whose background is replaced with the highlighted version
   * while it holds focus.
   */
  private fun actionButton(text: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      setTextColor(0xFFFFFFFF.toInt())
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      gravity = Gravity.CENTER
      typeface = NativeFonts.medium(ctx) ?: typeface
      isFocusable = true
      isFocusableInTouchMode = true
      setPadding(dp(18), dp(10), dp(18), dp(10))
      background = actionButtonBg(false)
      setOnFocusChangeListener { v, hasFocus -> v.background = actionButtonBg(hasFocus) }
    }
  }

  /**
   * A new drawable is made for each call, so a focus change never alters a background shared with
   * another view.
   */
  private fun actionButtonBg(focused: Boolean): GradientDrawable {
    return GradientDrawable().apply {
      setColor(if (focused) 0x33FFFFFF else 0x1AFFFFFF)
      cornerRadius = dp(12).toFloat()
      setStroke(dp(1), if (focused) 0xFFE6B10E.toInt() else 0x55FFFFFF)
    }
  }

  /**
   * Removes the item on the server, then drops it from the grid and moves focus to the
   * neighbouring card. The request uses apiBase and the current session; without a token
   * it only shows a toast.
   */
  private fun removeFromHistory(item: HistoryItem) {
    val base = apiBase
    if (base.isBlank()) {
      showToast("آدرس سرور یافت نشد")
      return
    }

    val session = AppState.session ?: SessionStore.load(ctx).also { AppState.session = it }
    val userId = session?.userId ?: 0L
    val token = session?.sessionToken.orEmpty()
    if (userId <= 0L || token.isBlank()) {
      showToast("برای حذف باید وارد شوید")
      return
    }

    // The request runs on the same executor as page loads, so it is queued behind any page that is
    // still loading.
    executor.execute {
      try {
        val headers = LinkedHashMap<String, String>().apply {
          put("x-fk-user-id", userId.toString())
          put("x-fk-session", token)
        }
        val body = JSONObject()
          .put("userID", userId)
          .put("objectID", item.id)
          .toString()
        val res = FkApiClient.signedRequest(
          apiBase = base,
          path = "/removeFromOnline",
          method = "POST",
          headers = headers,
          jsonBody = body
        )
        // The server's message is preferred; if none is found, a fixed success text is shown
        // instead.
        val serverMessage = extractMessage(res).ifBlank { "با موفقیت حذف شد!" }
        // The item is found again by id because its position may have changed while the request
        // ran; if it is already gone, only the toast appears.
        mainHandler.post {
          val idx = items.indexOfFirst { it.id == item.id }
          if (idx >= 0) {
            items.removeAt(idx)
            gridAdapter.notifyItemRemoved(idx)
            // The cards after the removed one are rebound, since each of their positions dropped
            // by one.
            if (idx < items.size) {
              gridAdapter.notifyItemRangeChanged(idx, items.size - idx)
            }
            if (items.isEmpty()) {
              showState("هنوز چیزی تماشا نکرده‌اید", "تلاش دوباره") { resetAndLoad() }
            } else {
              // Focus moves to the card that slid into the gap, or to the new last card: removing
              // index 4 of 10 focuses index 4, and removing index 9 of 10 focuses index 8.
              val next = idx.coerceAtMost(items.size - 1)
              lastFocusedIndex = next
              lastFocusedId = items[next].id
              pendingRestoreId = lastFocusedId
              pendingRestoreIndex = next
              gridRv.post { focusWhenAttached(next) }
            }
          }
          showToast(serverMessage)
        }
      } catch (e: Throwable) {
        mainHandler.post { showToast(UserVisibleError.fromThrowable(e, "خطا در حذف")) }
      }
    }
  }

  /**
   * Picks the content type for the player callback; without that callback it falls back to the
   * item's page.
   */
  private fun openPlayerForItem(item: HistoryItem) {
    // A blank type is inferred: any season or part above 0 gives "series" (season 2, part 0 is
    // "series"), and 0 and 0 gives "post".
    val contentType = item.type?.takeIf { it.isNotBlank() }
      ?: if (item.season > 0 || item.part > 0) "series" else "post"
    if (onOpenPlayer != null) {
      onOpenPlayer.invoke(item.postId, contentType, item.title, item.season, item.part)
    } else {
      openSingle(item.postId)
    }
  }

  /**
   * Looks for "message" under a "data" object, then under "result", then at the top level. A
   * non-object reply or bad JSON gives an empty string.
   */
  private fun extractMessage(res: String): String {
    return try {
      val obj = JSONTokener(res).nextValue()
      when (obj) {
        is JSONObject -> {
          val data = obj.optJSONObject("data") ?: obj.optJSONObject("result") ?: obj
          data.optString("message")
        }
        else -> ""
      }
    } catch (_: Throwable) {
      ""
    }
  }

  /**
   * Blank messages show no toast at all.
   */
  private fun showToast(message: String) {
    if (message.isNotBlank()) {
      Toast.makeText(ctx, UserVisibleError.sanitize(message, "خطا در انجام عملیات"), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Queues thumbnail loads for up to 8 cards after the focused one. For index 5 of 20 it loads 6
   * to 13; on the last card both ends clamp to that card, so only its own thumbnail is requested.
   */
  private fun maybePreloadAround(index: Int) {
    if (index < 0 || index >= items.size) return
    if (items.isEmpty()) return

    val now = System.currentTimeMillis()
    // Focus events less than 120 ms after the last preload are skipped, so holding the D-pad does
    // not flood the image queue.
    if (now - lastPreloadAt < 120L) return
    lastPreloadAt = now

    // Requests use the adapter's poster size with hardware bitmaps off, matching what the grid
    // binds.
    val start = min(items.lastIndex, max(0, index + 1))
    val end = min(items.lastIndex, max(0, index + 8))
    if (start > end) return

    val loader = NativeImageLoader.get(ctx)
    for (i in start..end) {
      val url = items.getOrNull(i)?.thumb ?: continue
      loader.enqueue(
        ImageRequest.Builder(ctx)
          .data(url)
          .size(gridAdapter.posterWidthPx, gridAdapter.posterHeightPx)
          .allowHardware(false)
          .build()
      )
    }
  }

  /**
   * False when the position is out of range or now holds a different item, as with a callback from
   * a view bound before a removal.
   */
  private fun isAdapterIndexCurrent(item: HistoryItem, position: Int): Boolean {
    if (position < 0 || position >= items.size) return false
    return items.getOrNull(position)?.id == item.id
  }

  /**
   * Truncates toward zero: 12 dp at density 1.5 gives 18 px, and at 1.33 gives 15 px.
   */
  private fun dp(v: Int): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

  /**
   * Runs once per view. After the first layout it asks the first card for focus and opens the grid
   * to descendant focus, undoing the block set in init when there is nothing to restore.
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
   * Dismisses the dialog, drops pending restore hooks and interrupts background work, so nothing
   * posts back into a detached view.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    actionDialog?.dismiss()
    actionDialog = null
    skipDialogRestore = false
    restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
    restoreAttachListener = null
    restoreTimeout?.let { mainHandler.removeCallbacks(it) }
    restoreTimeout = null
    executor.shutdownNow()
  }

  /**
   * Brings focus back after the action dialog closes. It first blocks card focus and parks focus
   * on the grid itself with scrolling suppressed, then reapplies the saved layout state and
   * focuses the target on a later frame.
   */
  fun restoreLastFocus() {
    if (items.isEmpty()) return
    gridRv.stopScroll()
    // The pending id is preferred over the last focused id; whichever is used is stored back as
    // pending so stray focus events stay filtered.
    val targetId = pendingRestoreId.takeIf { it > 0 } ?: lastFocusedId
    if (targetId > 0) pendingRestoreId = targetId

    val idx = if (targetId > 0) items.indexOfFirst { it.id == targetId } else -1
    val fallbackIdx = if (pendingRestoreIndex >= 0) pendingRestoreIndex else lastFocusedIndex
    // If the id is gone, the pending index and then the last index are used, clamped to 0 and
    // items.size - 1.
    val target = (if (idx >= 0) idx else fallbackIdx).coerceIn(0, items.size - 1)

    val lm = gridRv.layoutManager as? GridLayoutManager ?: return

    // Blocking the cards while the grid itself holds focus stops a random card from taking focus
    // and scrolling during the layout restore.
    gridRv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    gridRv.isFocusable = true
    gridRv.isFocusableInTouchMode = true
    gridRv.suppressFocusScroll = true
    gridRv.clearFocus()
    gridRv.requestFocus()

    // The saved layout state must be applied before focusing, and each step waits a frame so the
    // layout has finished before the next one.
    gridRv.post {
      lastLayoutState?.let { lm.onRestoreInstanceState(it) }
      gridRv.post { focusWhenAttached(target) }
    }
  }

  /**
   * Focuses the card at this adapter position once it is on screen. If it is already bound it
   * takes focus now; otherwise a listener waits for it to attach, the grid scrolls to it, and a
   * 900 ms timeout gives up.
   */
  private fun focusWhenAttached(index: Int) {
    restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
    restoreAttachListener = null
    restoreTimeout?.let { mainHandler.removeCallbacks(it) }
    restoreTimeout = null

    // Reopens the grid to card focus, requests focus, and clears the pending target and the scroll
    // lock; every path that gives up or succeeds must undo these the same way.
    fun focusView(view: View) {
      gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
      view.requestFocus()
      pendingRestoreId = -1L
      pendingRestoreIndex = -1
      gridRv.suppressFocusScroll = false
    }

    // A card that is already bound is focused at once, with no listener or timeout.
    val vh = gridRv.findViewHolderForAdapterPosition(index)
    if (vh != null) {
      focusView(vh.itemView)
      return
    }

    // The listener matches the attached card by adapter position and focuses it one frame later,
    // after layout has settled.
    val listener = object : RecyclerView.OnChildAttachStateChangeListener {
      override fun onChildViewAttachedToWindow(view: View) {
        val pos = gridRv.getChildAdapterPosition(view)
        if (pos == index) {
          gridRv.removeOnChildAttachStateChangeListener(this)
          restoreAttachListener = null
          gridRv.post { focusView(view) }
        }
      }

      override fun onChildViewDetachedFromWindow(view: View) {}
    }
    restoreAttachListener = listener
    gridRv.addOnChildAttachStateChangeListener(listener)

    // The grid scrolls only when the target is outside the visible range, placing it 12dp below
    // the top padding.
    val lm = gridRv.layoutManager as? GridLayoutManager
    if (lm != null) {
      val first = lm.findFirstVisibleItemPosition()
      val last = lm.findLastVisibleItemPosition()
      val visible = first != RecyclerView.NO_POSITION && index in first..last
      if (!visible) {
        lm.scrollToPositionWithOffset(index, dp(12))
      }
    }

    // If the card never attaches, the timeout removes the listener and lifts the block and the
    // scroll lock without focusing anything, so the grid does not stay locked.
    restoreTimeout = Runnable {
      restoreAttachListener?.let { gridRv.removeOnChildAttachStateChangeListener(it) }
      restoreAttachListener = null
      pendingRestoreId = -1L
      pendingRestoreIndex = -1
      gridRv.suppressFocusScroll = false
      gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }
    // The timeout is removed by the next focusWhenAttached call or on detach, but not when the
    // listener succeeds, so it can still run later and clear state that is already reset.
    mainHandler.postDelayed(restoreTimeout!!, 900L)
  }
}
