/*
 * Shows a query field filled from the on-screen keyboard and, beside the keyboard, a right-to-left
 * poster grid of the matching titles. Each change of the query waits DEBOUNCE_MS and then searches
 * from page 1; pages of PER_PAGE items are fetched on a single background thread and applied on
 * the main thread only if their generation number still matches. Scrolling near the end loads the
 * next page until a short page or MAX_KEEP_ITEMS items. An empty query clears the results, and a
 * search without results shows a message.
 */
package com.daldeno.nativescreen.search

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.account.AccountKeyboardView
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.querygrid.QueryGridAdapter
import com.daldeno.nativescreen.querygrid.QueryItem
import com.daldeno.nativescreen.querygrid.QueryResponseParser
import java.util.concurrent.Executors

/**
 * Search paging size, input debounce delay, and the cap on how many result items are kept.
 */
private const val PER_PAGE = 36
private const val DEBOUNCE_MS = 280L
private const val MAX_KEEP_ITEMS = 800

/**
 * Built only in code; onOpenSingle receives the post id of the result card that was clicked.
 */
@SuppressLint("ViewConstructor")
class SearchScreenView(
    private val ctx: Context,
    private val apiBase: String,
    private val onOpenSingle: (Long) -> Unit,
) : FrameLayout(ctx) {

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so page fetches never run in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val items = ArrayList<QueryItem>()
    /**
     * The text of the current search; blank means no search and an empty grid.
     */
    private var query: String = ""
    private var currentPage: Int = 1
    private var hasMore: Boolean = false
    private var loading: Boolean = false
    /**
     * Bumped by every new or cleared search. A response whose captured value differs is dropped,
     * so a reply for an older query cannot fill the grid.
     */
    private var dataGeneration: Int = 0
    /**
     * The last view the viewer moved to inside this screen, refocused by restoreLastFocus.
     */
    private var lastFocused: View? = null

    private val queryField: EditText
    private val keyboard: AccountKeyboardView
    private val gridRv: RecyclerView
    private val gridAdapter: QueryGridAdapter
    private val messageText: TextView
    private val loadingView: View
    private val debounce = Runnable { search(queryField.text.toString().trim()) }

    init {
        setBackgroundColor(Color.BLACK)
        // The start side (right in RTL) leaves room for the collapsed side menu.
        val side = dp(24)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPaddingRelative(dp(72) + side, dp(18), side, 0)
        }
        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        root.addView(TextView(ctx).apply {
            text = "جستجو"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = NativeFonts.bold(ctx) ?: typeface
            textDirection = View.TEXT_DIRECTION_RTL
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // The on-screen keyboard writes into this field; the system keyboard stays closed.
        queryField = EditText(ctx).apply {
            id = View.generateViewId()
            hint = "نام فیلم یا سریال را بنویسید"
            isSingleLine = true
            showSoftInputOnFocus = false
            setTextColor(Color.WHITE)
            setHintTextColor(0x80FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = NativeFonts.medium(ctx) ?: typeface
            textDirection = View.TEXT_DIRECTION_ANY_RTL
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = GradientDrawable().apply {
                setColor(0x1AFFFFFF)
                cornerRadius = dp(10).toFloat()
                setStroke(dp(1), 0x55FFFFFF)
            }
            doAfterTextChanged { onQueryChanged(it?.toString().orEmpty().trim()) }
            // RIGHT opens the side menu at the start edge: the field's own focus search starts from its cursor and finds a key or card.
            setOnKeyListener { _, keyCode, event -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.action == KeyEvent.ACTION_DOWN && (ctx as? MainActivity)?.openMenuFromContent() != null }
        }
        root.addView(queryField, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })

        // RTL row: the keyboard on the start (right) side, the results on the left of it.
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        root.addView(body, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        // Example at 960dp: 960 - 96 - 24 - 372 - 16 = 452 for the results, so four cells of 104.
        val keyboardW = dp(372)
        val cols = 4
        val gap = dp(12)
        val labelH = dp(36)
        val resultsW = resources.displayMetrics.widthPixels - dp(72) - side - side - keyboardW - dp(16)
        val cellW = ((resultsW - gap * (cols - 1)) / cols).coerceAtLeast(dp(90))
        val posterH = (cellW * 3f / 2f).toInt()

        gridAdapter = QueryGridAdapter(
            items,
            NativeImageLoader.get(ctx),
            { item, pos -> if (items.getOrNull(pos)?.id == item.id) onOpenSingle(item.id) },
            { _, _ -> },
        ).apply { setItemSize(cellW, posterH + labelH, cellW, posterH, labelH) }

        gridRv = RecyclerView(ctx).apply {
            id = View.generateViewId()
            isSaveEnabled = false
            layoutManager = GridLayoutManager(ctx, cols)
            adapter = gridAdapter
            itemAnimator = null
            // Only the cards take focus, never the empty grid itself.
            isFocusable = false
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            clipToPadding = false
            setPadding(0, dp(6), 0, dp(24))
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.set(gap / 2, gap / 2, gap / 2, gap / 2)
                }
            })
            // Asks for the next page when the last visible card is within two rows of the end.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    val lm = rv.layoutManager as GridLayoutManager
                    if (items.isNotEmpty() && lm.findLastVisibleItemPosition() >= items.size - cols * 3) {
                        maybeLoadNext()
                    }
                }
            })
        }

        keyboard = AccountKeyboardView(
            ctx,
            onText = { queryField.append(it) },
            onDelete = { queryField.text.let { if (it.isNotEmpty()) it.delete(it.length - 1, it.length) } },
            onNext = { gridRv.getChildAt(0)?.requestFocus() },
            upperTarget = { queryField },
            leftTarget = { gridRv },
            primaryIcon = R.drawable.ic_search,
        ).apply { setActionTitle("نتایج") }
        body.addView(keyboard, LinearLayout.LayoutParams(keyboardW, LayoutParams.WRAP_CONTENT))

        val results = FrameLayout(ctx)
        body.addView(results, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply { marginStart = dp(16) })
        results.addView(gridRv, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        messageText = TextView(ctx).apply {
            visibility = View.GONE
            setTextColor(0xE6FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
            typeface = NativeFonts.medium(ctx) ?: typeface
        }
        results.addView(messageText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val loaderW = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderH = NativeBrandLoader.largeLoaderHeightPx(ctx)
        loadingView = NativeBrandLoader.create(ctx, loaderW, loaderH).apply { visibility = View.GONE }
        results.addView(loadingView, LayoutParams(loaderW, loaderH, Gravity.CENTER))

        // Posted, so it runs once the view is attached: the first focus goes to the keyboard.
        post { keyboard.entryView().requestFocus() }
    }

    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Every change restarts the wait; a blank query clears the results at once.
     */
    private fun onQueryChanged(text: String) {
        mainHandler.removeCallbacks(debounce)
        if (text.isEmpty()) search("") else mainHandler.postDelayed(debounce, DEBOUNCE_MS)
    }

    /**
     * Empties the grid and, for a non-blank text, loads its first page.
     */
    private fun search(text: String) {
        dataGeneration += 1
        query = text
        loading = false
        hasMore = false
        val oldSize = items.size
        items.clear()
        if (oldSize > 0) gridAdapter.notifyItemRangeRemoved(0, oldSize)
        gridAdapter.clearEntranceAnimationState()
        messageText.visibility = View.GONE
        loadingView.visibility = View.GONE
        if (text.isNotEmpty()) loadPage(1)
    }

    private fun maybeLoadNext() {
        if (loading || !hasMore) return
        loadPage(currentPage + 1)
    }

    private fun loadPage(page: Int) {
        loading = true
        val generation = dataGeneration
        val text = query
        if (page == 1) loadingView.visibility = View.VISIBLE
        executor.execute {
            val result = runCatching {
                val params = mapOf("s" to text, "page" to page.toString(), "per_page" to PER_PAGE.toString())
                QueryResponseParser.parseItems(FkApiClient.signedGet(apiBase, "/search", params))
            }
            mainHandler.post {
                if (generation != dataGeneration) return@post
                loading = false
                loadingView.visibility = View.GONE
                result.onSuccess { newItems ->
                    // Items past MAX_KEEP_ITEMS are dropped and paging stops there.
                    val kept = newItems.take(MAX_KEEP_ITEMS - items.size)
                    val insertAt = items.size
                    items.addAll(kept)
                    gridAdapter.notifyItemRangeInserted(insertAt, kept.size)
                    currentPage = page
                    hasMore = newItems.size >= PER_PAGE && items.size < MAX_KEEP_ITEMS
                    if (items.isEmpty()) showMessage("نتیجه‌ای برای «$text» یافت نشد")
                }.onFailure { e ->
                    // A failed later page keeps hasMore, so scrolling asks for it again.
                    if (page == 1) showMessage(UserVisibleError.fromThrowable(e, "خطا در جستجو"))
                }
            }
        }
    }

    private fun showMessage(message: String) {
        messageText.text = message
        messageText.visibility = View.VISIBLE
    }

    /**
     * Only moves inside this screen are remembered: focus that the window hands in from outside
     * (a screen above closing, the menu) must not replace the card or key the viewer left.
     */
    override fun requestChildFocus(child: View?, focused: View?) {
        if (hasFocus()) lastFocused = focused
        super.requestChildFocus(child, focused)
    }

    /** Refocuses the card or key that had focus before another screen opened, else the keyboard. */
    fun restoreLastFocus() {
        val target = lastFocused?.takeIf { it.isAttachedToWindow && it.isShown }
        (target ?: keyboard.entryView()).requestFocus()
    }

    /** Back from the results returns to the keyboard; elsewhere it is left to the host. */
    fun handleBackPressed(): Boolean {
        if (!gridRv.hasFocus()) return false
        keyboard.entryView().requestFocus()
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mainHandler.removeCallbacks(debounce)
        // Stops the fetch thread. The view cannot load pages after it has been detached.
        executor.shutdownNow()
    }
}
