package com.daldeno.nativescreen.home

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Vertical LayoutManager for Home that handles the scrolling asked for by
 * requestChildRectangleOnScreen itself instead of letting RecyclerView "bring the child
 * into view": a targeted row is centred in the view, or its title is pinned to the top
 * ([AlignMode.TITLE_TOP]).
 *
 * The alignment of each row is chosen through [setNextAlignMode]/[alignRowTitleTop]
 * (and persists through [stickyAlignPos]).
 */
class HomeCenteringLayoutManager(
    context: Context,
    private val rowGap: Int,
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    private var suppressPos: Int = RecyclerView.NO_POSITION
    private var hostRecycler: RecyclerView? = null

    /** Deceleration curve of the animated scroll. */
    private val smoothInterpolator = LinearOutSlowInInterpolator()

    /**
     * Duration of the animated scroll, proportional to the distance and bounded between
     * 120 and 260 ms.
     */
    private val minSmoothMs = 120
    private val maxSmoothMs = 260

    /**
     * Vertical alignment mode of the child in the view.
     * [CENTER]: centres the child in the middle of the view (default).
     * [TITLE_TOP]: pins the top of the row's TITLE at rowGap/2 below paddingTop.
     */
    enum class AlignMode { CENTER, TITLE_TOP }

    /**
     * Alignment to apply to the NEXT scroll request (consumed once used).
     * [nextAlignPos] optional: if not null, the alignment applies only when the request concerns
     *               that position. If another request arrives first, it stays pending.
     */
    private var nextAlignMode: AlignMode? = null
    private var nextAlignPos: Int? = null

    /**
     * Last alignment CONSUMED for a given position. It is applied again to every later scroll
     * request that concerns that position.
     */
    private var stickyAlignPos: Int = RecyclerView.NO_POSITION
    private var stickyAlignMode: AlignMode = AlignMode.CENTER

    /**
     * Sets an alignment for the next scroll request.
     *
     * @param mode      [AlignMode.TITLE_TOP] to pin the title to the top, [AlignMode.CENTER] for vertical centring.
     * @param targetPos if not null, this alignment applies ONLY to that position. If another scroll
     *                  request arrives first, it stays pending (not consumed).
     */
    fun setNextAlignMode(mode: AlignMode, targetPos: Int? = null) {
        nextAlignMode = mode
        nextAlignPos = targetPos
    }

    /** Ignores the next scroll request that concerns this position. */
    fun suppressNextRequestFor(pos: Int) { suppressPos = pos }

    override fun onAttachedToWindow(view: RecyclerView) {
        super.onAttachedToWindow(view)
        hostRecycler = view
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        super.onDetachedFromWindow(view, recycler)
        if (hostRecycler === view) hostRecycler = null
    }

    /**
     * Intercepts RecyclerView's adjustment and applies the wanted alignment here instead:
     *  - the alignment armed by [setNextAlignMode] if it targets this position (it then becomes sticky);
     *  - otherwise the sticky alignment of this position;
     *  - otherwise [AlignMode.CENTER].
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
    ): Boolean {
        val pos = getPosition(child)
        // Returning false without scrolling consumes the suppression for one request only. pos is
        // never NO_POSITION, since getPosition on an attached child yields a real position, so
        // NO_POSITION means "nothing suppressed".
        if (pos == suppressPos) {
            suppressPos = RecyclerView.NO_POSITION
            return false
        }

        // An armed mode tied to another position is left untouched, so it waits for the request
        // that targets its own position.
        if (nextAlignMode != null && (nextAlignPos == null || pos == nextAlignPos)) {
            val armedMode = nextAlignMode ?: AlignMode.CENTER
            nextAlignMode = null
            nextAlignPos = null
            // Consuming the armed mode makes it sticky for this position, so later requests for
            // the same row keep the same alignment until another position takes over.
            stickyAlignPos = pos
            stickyAlignMode = armedMode
            return scrollChild(parent, child, armedMode, immediate)
        }

        // Only one position is sticky at a time; every other row falls back to centering.
        val effectiveMode = if (stickyAlignPos == pos) stickyAlignMode else AlignMode.CENTER
        return scrollChild(parent, child, effectiveMode, immediate)
    }

    /**
     * A text title followed by the first row, while a hero is present, is placed with a zero
     * offset; everything else is delegated to super.
     */
    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        val adapter = hostRecycler?.adapter as? HomeSectionAdapter
        if (adapter != null && adapter.isTextPosition(position)) {
            val next = position + 1
            if (next < adapter.itemCount && adapter.isRowPosition(next)) {
                val rowIndex = adapter.rowIndexForPosition(next)
                // When a hero is present and the text item titles row 0, the requested offset is
                // replaced by 0 so the title sits flush at the top.
                super.scrollToPositionWithOffset(position, if (adapter.hasHero() && rowIndex == 0) 0 else offset)
                return
            }
        }
        super.scrollToPositionWithOffset(position, offset)
    }

    /** Pins the title of the row [child] to the top and remembers this alignment for its position. */
    fun alignRowTitleTop(child: View) {
        // Without an attached RecyclerView nothing is recorded or scrolled.
        val recycler = hostRecycler ?: return
        val pos = getPosition(child)
        if (pos != RecyclerView.NO_POSITION) {
            stickyAlignPos = pos
            stickyAlignMode = AlignMode.TITLE_TOP
        }
        // Scrolls even when the position is NO_POSITION; only the sticky record is skipped then.
        scrollChild(recycler, child, AlignMode.TITLE_TOP, false)
    }

    private fun scrollChild(parent: RecyclerView, child: View, mode: AlignMode, immediate: Boolean): Boolean {
        // Without a HomeSectionAdapter, the default RecyclerView behaviour applies, with the
        // child's whole rectangle.
        val adapter = parent.adapter as? HomeSectionAdapter
            ?: return super.requestChildRectangleOnScreen(parent, child, Rect(0, 0, child.width, child.height), immediate)

        // Alignment concerns only the rows; everything else follows the default behaviour.
        val pos = getPosition(child)
        if (pos == RecyclerView.NO_POSITION || !adapter.isRowPosition(pos)) {
            return super.requestChildRectangleOnScreen(parent, child, Rect(0, 0, child.width, child.height), immediate)
        }
        val parentH = parent.height - parent.paddingBottom - parent.paddingTop
        // A view with no usable height (not yet measured) never scrolls.
        if (parentH <= 0) return false

        // In TITLE_TOP with no title found, it falls back to centring.
        val titleView = if (mode == AlignMode.TITLE_TOP) child.findViewById<View>(R.id.section_title) else null
        val desiredTopInRv: Int
        val childTopInRv: Int
        if (titleView != null) {
            desiredTopInRv = parent.paddingTop + max(0, rowGap / 2)
            childTopInRv = child.top + titleView.top
        } else {
            // Centering example: parentH 1000 and child height 400 put the child top at paddingTop
            // + 300; a child taller than the view gets a negative offset and overflows above.
            desiredTopInRv = parent.paddingTop + (parentH - child.height) / 2
            childTopInRv = child.top
        }
        var delta = childTopInRv - desiredTopInRv

        // With a hero, a row never scrolls back down far enough to make it reappear: the target
        // scroll stays at least the hero's height (+ rowGap/4).
        if (adapter.hasHero() && pos > 0) {
            // If the hero is not laid out, the usable height stands in for it, so the floor stays
            // conservative.
            val heroH = parent.findViewHolderForAdapterPosition(0)?.itemView?.height ?: parentH
            // Example: offset 500, delta −300, hero 600, rowGap 40 gives a target of 200 against a
            // floor of 610, so delta grows by 410 to 110.
            val targetScroll = parent.computeVerticalScrollOffset() + delta
            // With rowGap 0 the floor is one pixel past the hero, so the hero is still fully
            // scrolled off.
            val heroFoldScrollY = heroH + if (rowGap > 0) rowGap / 4 else 1
            if (targetScroll < heroFoldScrollY) {
                delta += heroFoldScrollY - targetScroll
            }
        }

        // Already aligned within the tolerance: no scroll.
        val tolerance = if (rowGap > 0) rowGap / 4 else 2
        // Returning false tells RecyclerView no scroll happened; with rowGap 40 a gap of up to 10
        // px is ignored.
        if (abs(delta) <= tolerance) {
            return false
        }

        if (!immediate) {
            val density = parent.resources.displayMetrics.density
            // Roughly 0.8 ms per dp travelled: 300 dp gives 240 ms, 100 dp is raised to 120 ms and
            // 500 dp capped at 260 ms.
            val durationMs = (abs(delta) / density * 0.8f).toInt().coerceIn(minSmoothMs, maxSmoothMs)
            parent.smoothScrollBy(0, delta, smoothInterpolator, durationMs)
        } else {
            parent.scrollBy(0, delta)
        }
        return true
    }

}
