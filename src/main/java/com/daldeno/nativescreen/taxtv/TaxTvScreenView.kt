/*
 * Shows a focus-driven screen of taxonomy rows (categories, movie genres, series genres, countries
 * and languages) that it fetches through TaxTvStore on a background thread and renders as a
 * vertical RecyclerView of rows through TaxSectionAdapter. Three mutually exclusive states
 * (loading, error with retry, and content) are switched by toggling overlay visibility on the main
 * thread. Focus is driven through one pending (row, item) target that is retried until the row's
 * view holder exists, plus a per-row memory of the last focused item. Clicking an item turns it
 * into a QuerySeed and hands it to the caller with a focus snapshot, which can later be passed
 * back so the same item regains focus.
 */
package com.daldeno.nativescreen.taxtv

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.UserVisibleError
import com.daldeno.nativescreen.NativeBrandLoader
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.querygrid.QueryBase
import com.daldeno.nativescreen.querygrid.QuerySeed
import java.util.concurrent.Executors

internal fun Context.dp(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

/**
 * Joins four fields with "|"; a null item gives an empty key.
 */
internal fun makeItemKey(item: TaxTvItem?): String {
    if (item == null) return ""
    return listOf(
        item.taxonomy?.trim().orEmpty(),
        item.termId,
        item.slug?.trim().orEmpty(),
        item.name?.trim().orEmpty()
    ).joinToString("|")
}

// Replaces ASCII digits with Extended Arabic-Indic (Persian) digits
internal fun persianNumber(value: Int): String {
    val digits = value.toString()
    val fa = "۰۱۲۳۴۵۶۷۸۹"
    // Non-digit characters such as a leading minus pass through unchanged, e.g. -12 becomes "-۱۲".
    return digits.map { ch -> if (ch in '0'..'9') fa[ch - '0'] else ch }.joinToString("")
}

/**
 * restoreSnapshot is held until the first successful render and then consumed; onOpenQuery
 * receives each clicked item's query seed together with a snapshot describing where focus was.
 */
class TaxTvScreenView(
    private val ctx: Context,
    private val apiBase: String,
    restoreSnapshot: TaxTvFocusSnapshot? = null,
    private val onOpenQuery: (QuerySeed, TaxTvFocusSnapshot?) -> Unit
) : FrameLayout(ctx) {

    /**
     * Fetch results are posted back through this handler because views may only be touched on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread means a retry queues behind any fetch still running instead of racing it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private lateinit var pageTitle: TextView
    private lateinit var rowsAdapter: TaxSectionAdapter
    private lateinit var rowsRv: RecyclerView
    private lateinit var loadingView: View
    private lateinit var errorWrap: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: TextView

    /**
     * Set from the constructor, or by focusSnapshot when no rows exist yet; render reads it once
     * and clears it.
     */
    private var pendingFocusSnapshot: TaxTvFocusSnapshot? = restoreSnapshot

    /**
     * Index in this list equals the adapter position of the row, which is what rowIndex means
     * throughout.
     */
    private val sectionRows = ArrayList<TaxSectionRow>()
    /**
     * Maps a row index to the item index last focused in that row; onRowFocused fills it and
     * vertical moves read it.
     */
    private val rememberedItems = HashMap<Int, Int>()

    init {
        setBackgroundColor(0xFF000000.toInt())

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Right-to-left layout, so START gravity and item order run from the right edge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20), 0, dp(20), 0)
        }
        addView(root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        pageTitle = TextView(ctx).apply {
            text = "دسته‌بندی‌ها"
            textSize = 22f
            setTextColor(0xFFF0F0EC.toInt())
            typeface = NativeFonts.bold(ctx)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
        }
        root.addView(pageTitle, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(58)))

        // Clicking clears any pending focus target, so a row that attaches later cannot pull focus
        // away from the clicked item.
        rowsAdapter = TaxSectionAdapter(
            onItemClick = { sectionKey, item, rowIndex, itemIndex ->
                pendingRowFocus = null
                handleItemClick(sectionKey, item, rowIndex, itemIndex)
            },
            // Moves focus to the neighbouring row, restoring the item last focused there.
            onMoveSection = { currentRow, direction, currentItem ->
                val targetRow = currentRow + direction
                if (targetRow in sectionRows.indices) {
                    // Example: moving down from row 0, item 3, to row 1, which last had item 5
                    // focused, focuses row 1, item 5; with nothing remembered it uses item 3,
                    // which focusRowItem clamps to that row's length.
                    val rememberedIndex = rememberedItems[targetRow]
                    focusRowItem(targetRow, rememberedIndex ?: currentItem)
                }
            },
            onFocused = { rowIndex, itemIndex ->
                rememberedItems[rowIndex] = itemIndex
            }
        )
        rowsRv = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = rowsAdapter
            // With no item animator, rows are rebound without change animations.
            itemAnimator = null
            clipChildren = true
            clipToPadding = true
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Rows and their items get the first chance to take focus; the list itself only takes
            // focus if none of them do.
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setPadding(0, dp(4), 0, dp(24))
            addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                override fun onChildViewAttachedToWindow(view: View) {
                    // Each newly attached row retries the pending focus after it is laid out, so a
                    // row brought in by scrollToPosition can receive focus once its view holder
                    // exists.
                    view.post { tryPendingRowFocus() }
                }

                override fun onChildViewDetachedFromWindow(view: View) = Unit
            })
        }
        // Zero height with weight 1 makes the list fill whatever height the 58dp title leaves.
        root.addView(rowsRv, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val loaderWidth = NativeBrandLoader.largeLoaderWidthPx(ctx)
        val loaderHeight = NativeBrandLoader.largeLoaderHeightPx(ctx)
        // The loader sits centred over the whole view and stays hidden until showLoading.
        loadingView = NativeBrandLoader.create(
            ctx,
            loaderWidth,
            loaderHeight
        ).apply {
            visibility = View.GONE
        }
        addView(loadingView, LayoutParams(
            loaderWidth,
            loaderHeight
        ).apply { gravity = Gravity.CENTER })

        // Full-size error overlay holding the message and the retry button, hidden until
        // showError.
        errorWrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            visibility = View.GONE
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        errorText = TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 16f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
        }
        retryBtn = TextView(ctx).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            text = "تلاش دوباره"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            typeface = NativeFonts.medium(ctx) ?: typeface
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            background = roundedBg(0xFF202020.toInt(), 0x29FFFFFF)
            // Focus swaps to a lighter fill and a nearly opaque stroke; losing focus restores the
            // default look.
            setOnFocusChangeListener { view, hasFocus ->
                view.background = if (hasFocus) {
                    roundedBg(0xFF303030.toInt(), 0xE6FFFFFF.toInt())
                } else {
                    roundedBg(0xFF202020.toInt(), 0x29FFFFFF)
                }
            }
            // Retry passes force = true to TaxTvStore.fetch; the first load passes false.
            setOnClickListener { loadData(force = true) }
        }
        errorWrap.addView(errorText)
        errorWrap.addView(
            retryBtn,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
        )
        addView(errorWrap, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        loadData(force = false)
    }

    /**
     * Fetches on the worker thread and posts back to the main thread: a null payload shows the
     * generic error, a thrown error shows a message from UserVisibleError, and anything else goes
     * to render.
     */
    private fun loadData(force: Boolean) {
        showLoading()
        executor.execute {
            try {
                val payload = TaxTvStore.fetch(apiBase, force)
                mainHandler.post {
                    if (payload == null) {
                        showError("خطا در دریافت دسته بندی ها")
                        return@post
                    }
                    render(payload)
                }
            } catch (t: Throwable) {
                mainHandler.post {
                    showError(
                        UserVisibleError.fromThrowable(
                            t,
                            "خطا در دریافت دسته بندی ها"
                        )
                    )
                }
            }
        }
    }

    private fun showLoading() {
        pageTitle.visibility = View.VISIBLE
        loadingView.visibility = View.VISIBLE
        errorWrap.visibility = View.GONE
        // The rows stay visible while loading, so the loader overlays any rows already shown.
        rowsRv.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        pageTitle.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorWrap.visibility = View.VISIBLE
        rowsRv.visibility = View.GONE
        errorText.text = UserVisibleError.sanitize(
            message,
            "خطا در دریافت دسته بندی ها"
        )
        // Focus moves to retry so the user can act on the error at once.
        retryBtn.requestFocus()
    }

    private fun render(data: TaxTvResponse) {
        pageTitle.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        errorWrap.visibility = View.GONE
        rowsRv.visibility = View.VISIBLE
        pageTitle.text = "دسته‌بندی‌ها"

        // Rows are rebuilt from scratch on every render.
        sectionRows.clear()
        sectionRows += buildSections(data)

        // If no section has items, the error state replaces the empty list.
        if (sectionRows.isEmpty()) {
            showError("دسته‌بندی‌ای برای نمایش وجود ندارد")
            return
        }
        rowsAdapter.submitList(sectionRows)
        // Cancels any running list animation and forces full opacity, so the rows are never left
        // partly faded.
        rowsRv.animate().cancel()
        rowsRv.alpha = 1f
        // The snapshot is taken and cleared before posting, so it is applied once; posting waits
        // until the adapter has had a layout pass.
        val restoreSnapshot = pendingFocusSnapshot
        pendingFocusSnapshot = null
        rowsRv.post {
            if (restoreSnapshot != null) {
                focusSnapshot(restoreSnapshot)
            } else {
                focusFirstAvailableItem()
            }
        }
    }

    /**
     * buildSections drops rows with no items, so this is normally row 0, item 0; it does nothing
     * when there are no rows.
     */
    fun focusFirstAvailableItem() {
        val firstRow = sectionRows.indexOfFirst { it.items.isNotEmpty() }
        if (firstRow >= 0) focusRowItem(firstRow, 0)
    }

    /**
     * The row is found by section key first and by the stored index only when the key is absent,
     * because empty sections are dropped and indices shift. The item is found by makeItemKey, then
     * by the stored index clamped to the row, and then falls back to 0. Example: a snapshot of
     * genre row 1, item 7, after the category section became empty, resolves to row 0; if that row
     * has 5 items and no key matches, item 7 is clamped to 4.
     */
    fun focusSnapshot(snapshot: TaxTvFocusSnapshot?) {
        if (snapshot == null) {
            focusFirstAvailableItem()
            return
        }
        // Before the first render there are no rows, so the snapshot is kept for render to apply.
        if (sectionRows.isEmpty()) {
            pendingFocusSnapshot = snapshot
            return
        }

        val resolvedRowIndex = sectionRows.indexOfFirst { it.key == snapshot.sectionKey }
            .takeIf { it >= 0 }
            ?: snapshot.rowIndex

        if (resolvedRowIndex !in sectionRows.indices) {
            focusFirstAvailableItem()
            return
        }

        val row = sectionRows[resolvedRowIndex]
        if (row.items.isEmpty()) {
            focusFirstAvailableItem()
            return
        }

        val resolvedItemIndex = row.items.indexOfFirst { item ->
            makeItemKey(item) == snapshot.itemKey
        }.takeIf { it >= 0 }
            ?: snapshot.itemIndex.takeIf { it >= 0 }?.coerceIn(0, row.items.lastIndex)
            ?: 0

        focusRowItem(resolvedRowIndex, resolvedItemIndex)
    }

    /**
     * Records the target, then tries to focus at once; if the row's view holder is not bound, it
     * scrolls there and retries after layout, and the attach listener retries as well.
     */
    private fun focusRowItem(rowIndex: Int, itemIndex: Int) {
        if (rowIndex !in sectionRows.indices) return
        val safeItemIndex = itemIndex.coerceIn(0, sectionRows[rowIndex].items.lastIndex)
        pendingRowFocus = rowIndex to safeItemIndex
        if (tryPendingRowFocus()) return
        rowsRv.scrollToPosition(rowIndex)
        rowsRv.post { tryPendingRowFocus() }
    }

    /**
     * Only one target is pending at a time; a newer request replaces an older one.
     */
    private var pendingRowFocus: Pair<Int, Int>? = null

    private fun tryPendingRowFocus(): Boolean {
        val pending = pendingRowFocus ?: return false
        val (rowIndex, itemIndex) = pending
        // No holder means the row is not laid out yet; the target stays pending for a later retry.
        val holder = rowsRv.findViewHolderForAdapterPosition(rowIndex) as? TaxSectionAdapter.RowVH ?: return false
        pendingRowFocus = null
        holder.focusItem(itemIndex)
        return true
    }

    /**
     * Sections always appear in this fixed order; a section that is missing or has no items is
     * dropped, and a blank server title falls back to the fixed label.
     */
    private fun buildSections(data: TaxTvResponse): List<TaxSectionRow> {
        val defs = listOf(
            SectionDef("category", "دسته بندی ها", data.category),
            SectionDef("genre", "ژانر فیلم ها", data.genre),
            SectionDef("genreseries", "ژانر سریال ها", data.genreSeries),
            SectionDef("country", "کشورها", data.country),
            SectionDef("language", "زبان ها", data.language)
        )
        return defs.mapNotNull { def ->
            val sourceItems = def.section?.items.orEmpty()
            // Only the category section is reordered; the other sections keep their server order.
            val items = if (def.key == "category") {
                orderCategoryItems(sourceItems)
            } else {
                sourceItems
            }
            if (items.isEmpty()) {
                null
            } else {
                TaxSectionRow(
                    key = def.key,
                    title = def.section?.title?.takeIf { it.isNotBlank() } ?: def.fallbackTitle,
                    items = items
                )
            }
        }
    }

    /**
     * Items whose section has no query mapping are ignored; otherwise the snapshot stores both the
     * keys and the indices so focusSnapshot can resolve either way.
     */
    private fun handleItemClick(sectionKey: String, item: TaxTvItem, rowIndex: Int, itemIndex: Int) {
        val seed = buildQuerySeed(sectionKey, item) ?: return
        onOpenQuery(
            seed,
            TaxTvFocusSnapshot(
                sectionKey = sectionKey,
                itemKey = makeItemKey(item),
                rowIndex = rowIndex,
                itemIndex = itemIndex
            )
        )
    }

    /**
     * Category items are queried by their slug plus extra meta filters chosen by slug; the other
     * sections filter by the item's name as meta_value with a like comparison. Every seed sorts by
     * newest, a blank name falls back to the section label, and an unknown section gives null.
     */
    private fun buildQuerySeed(sectionKey: String, item: TaxTvItem): QuerySeed? {
        val title = item.name.orEmpty().trim()
        val value = item.slug.orEmpty().trim()
        return when (sectionKey) {
            "category" -> {
                val params = linkedMapOf<String, Any>()
                if (value.isNotBlank()) params["slug"] = value
                // Slugs not listed here add only the slug parameter. Example: dubbed_series adds
                // post_type series, meta_key dubbed, meta_value on and compare eq.
                when (value) {
                    "indian_movies" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("هند")
                        params["compare"] = "like"
                    }
                    "korean_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("کره")
                        params["compare"] = "like"
                    }
                    "turkish_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("country")
                        params["meta_value"] = listOf("ترکیه")
                        params["compare"] = "like"
                    }
                    "dubbed_movies" -> {
                        params["post_type"] = "post"
                        params["meta_key"] = listOf("dubbed")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "dubbed_series" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("dubbed")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "anime" -> {
                        params["post_type"] = "series"
                        params["meta_key"] = listOf("genre", "country")
                        params["meta_value"] = listOf("انیمیشن", "ژاپن")
                        params["compare"] = "like"
                    }
                    "documents" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("genre")
                        params["meta_value"] = listOf("مستند")
                        params["compare"] = "like"
                    }
                    "suggestions" -> {
                        params["post_type"] = "any"
                        params["meta_key"] = listOf("special")
                        params["meta_value"] = listOf("on")
                        params["compare"] = "eq"
                    }
                    "animations" -> {
                        params["post_type"] = "post"
                        params["meta_key"] = listOf("genre")
                        params["meta_value"] = listOf("انیمیشن")
                        params["compare"] = "like"
                    }
                    "series" -> params["post_type"] = "series"
                    "post" -> params["post_type"] = "post"
                }
                QuerySeed(
                    title = title.ifBlank { "دسته بندی ها" },
                    base = QueryBase(params),
                    initialOrder = "newest"
                )
            }
            "genre" -> QuerySeed(
                title = title.ifBlank { "ژانر فیلم ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "post",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(title),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "genreseries" -> QuerySeed(
                title = title.ifBlank { "ژانر سریال ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "series",
                        "meta_key" to listOf("genre"),
                        "meta_value" to listOf(title),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "country" -> QuerySeed(
                title = title.ifBlank { "کشورها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "any",
                        "meta_key" to listOf("country"),
                        "meta_value" to listOf(title),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            "language" -> QuerySeed(
                title = title.ifBlank { "زبان ها" },
                base = QueryBase(
                    mapOf(
                        "post_type" to "any",
                        "meta_key" to listOf("language"),
                        "meta_value" to listOf(title),
                        "compare" to "like"
                    )
                ),
                initialOrder = "newest"
            )
            else -> null
        }
    }

    // Known category slugs come first in a fixed order; unknown slugs sort after them.
    private fun orderCategoryItems(items: List<TaxTvItem>): List<TaxTvItem> {
        // sortedBy is stable, so unknown slugs keep their server order. Example: anime, xyz, post
        // become post (0), anime (3), xyz (99).
        if (items.isEmpty()) return items
        val order = mapOf(
            "post" to 0,
            "series" to 1,
            "animations" to 2,
            "anime" to 3,
            "documents" to 4,
            "suggestions" to 5,
            "dubbed_movies" to 6,
            "dubbed_series" to 7,
            "indian_movies" to 8,
            "korean_series" to 9,
            "turkish_series" to 10
        )
        return items.sortedBy { order[it.slug.orEmpty().trim()] ?: 99 }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // shutdownNow stops the worker thread and interrupts a fetch still running when the view
        // leaves the window.
        executor.shutdownNow()
    }

    /**
     * Converts density-independent pixels to pixels, truncating the fraction toward zero.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Rounded rectangle with 14dp corners and a 1dp stroke, used for both retry button states.
     */
    private fun roundedBg(fill: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(14).toFloat()
            setStroke(dp(1), stroke)
        }
    }

    /**
     * Pairs a section key and its fallback title with the server section, which may be null.
     */
    private data class SectionDef(
        val key: String,
        val fallbackTitle: String,
        val section: TaxTvSection?
    )
}
