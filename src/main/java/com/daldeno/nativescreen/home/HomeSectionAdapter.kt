/*
 * Drives an outer RecyclerView whose sections are heroes, text headings, horizontal item rows and
 * spacers, and moves D-pad focus between them. View holders get callbacks that send up and down
 * requests back into focusPrevRow, focusNextRow and focusFirstRowFromHero. Those funnel into
 * focusRowItem, which scrolls the outer list, waits a frame for the row to bind, scrolls the inner
 * list, then requests focus, retrying a bounded number of times. captureFocusSnapshot and
 * restoreFocusSnapshot record the focused item and later find it again by section key and post id
 * through HomeFocusResolver. Two generation counters let a newer request or a detach cancel
 * callbacks still queued on the view.
 */
package com.daldeno.nativescreen.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.R

/**
 * One outer RecyclerView with several view types (hero, text, item row, spacer).
 */
class HomeSectionAdapter(
    private val hostList: RecyclerView,
    private val dims: HomeDimens,
    private val sharedPool: RecyclerView.RecycledViewPool,
    private val onOpenSingle: (Long) -> Unit,
    private val onOpenQuery: (title: String, params: String) -> Unit,
) : ListAdapter<HomeSection, RecyclerView.ViewHolder>(Diff()) {

    // Bumped to invalidate pending restore / row focus callbacks.
    private var restoreGeneration = 0
    /**
     * Each focusRowItem chain takes a new value on its first call and passes it unchanged to its
     * retries, so a later chain or a detach makes every older queued step stop.
     */
    private var rowFocusGeneration = 0

    /**
     * Sections match by stableId; contents count as unchanged only when equals() holds on the
     * whole section.
     */
    private class Diff : DiffUtil.ItemCallback<HomeSection>() {
        override fun areItemsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem.stableId == newItem.stableId

        override fun areContentsTheSame(oldItem: HomeSection, newItem: HomeSection) =
            oldItem == newItem
    }

    init {
        // Needed because getItemId returns each section's stableId; the ids must stay unique
        // across currentList.
        setHasStableIds(true)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // After a detach, every queued restore or row-focus step sees a mismatched generation. It
        // then finishes by calling onDone instead of touching a list that is no longer attached.
        restoreGeneration++
        rowFocusGeneration++
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Only hero and row sections hold focusable items. Other sections give an empty list, so
     * snapshots of them carry a null postId and the resolver sees no ids for them.
     */
    private fun focusItems(section: HomeSection): List<HomeItem> =
        when (section) {
            is HomeSection.Hero -> section.items
            is HomeSection.Row -> section.items
            else -> emptyList()
        }

    /**
     * Row keys prefix each part with its length before joining with "|", so separators inside a
     * title cannot cause collisions. For example, widgetType "grid", no title and sParams "a|b"
     * give "4:grid|0:|3:a|b". Every hero shares the key "hero"; text and spacer sections have no
     * key.
     */
    private fun focusKey(section: HomeSection): String? =
        when (section) {
            is HomeSection.Hero -> "hero"
            is HomeSection.Row -> listOf(
                section.widgetType,
                section.title.orEmpty(),
                section.sParams.orEmpty(),
            ).joinToString("|") { "${it.length}:$it" }
            else -> null
        }

    /**
     * Returns null when sectionPos is out of range, including NO_POSITION (-1). The postId is null
     * when itemPos lies past the section's items.
     */
    private fun snapshot(sectionPos: Int, itemPos: Int): HomeFragment.FocusSnapshot? {
        val section = currentList.getOrNull(sectionPos) ?: return null
        return HomeFragment.FocusSnapshot(
            sectionPos = sectionPos,
            itemPos = itemPos,
            isHero = section is HomeSection.Hero,
            sectionKey = focusKey(section),
            postId = focusItems(section).getOrNull(itemPos)?.postId,
        )
    }

    override fun getItemId(position: Int): Long = getItem(position).stableId

    /**
     * The when has no else branch, so each section class maps to exactly one view type constant.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is HomeSection.Hero -> T_HERO
        is HomeSection.Text -> T_TEXT
        is HomeSection.Row -> T_ROW
        is HomeSection.Spacer -> T_SPACER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // A hero's down request always jumps to the first row section below it.
            T_HERO -> HeroVH(
                inflater.inflate(R.layout.home_section_hero, parent, false),
                dims,
                sharedPool,
                onOpenSingle,
                onRequestDown = { focusFirstRowFromHero() },
            )
            T_TEXT -> TextVH(inflater.inflate(R.layout.home_section_text, parent, false), dims)
            // Spacers need no layout; the holder sizes this bare View from dims when it is bound.
            T_SPACER -> SpacerVH(View(parent.context))
            else -> RowVH(
                inflater.inflate(R.layout.home_section_row, parent, false),
                dims,
                sharedPool,
                onOpenSingle,
                onOpenQuery,
                onRequestUp = { fromPos -> focusPrevRow(fromPos) },
                onRequestDown = { fromPos -> focusNextRow(fromPos) },
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType and onCreateViewHolder agreeing; a mismatch would
        // throw ClassCastException.
        when (val item = getItem(position)) {
            is HomeSection.Hero -> (holder as HeroVH).bind(item)
            is HomeSection.Text -> (holder as TextVH).bind(item)
            is HomeSection.Row -> (holder as RowVH).bind(item)
            is HomeSection.Spacer -> (holder as SpacerVH).bind(dims)
        }
    }

    /** Centre the row that owns the inner RecyclerView currently holding focus. */
    fun recenterOnFocused() {
        // Does nothing when the host has no focused descendant or the focus is outside any bound
        // holder.
        val focused = hostList.findFocus() ?: return
        val vh = hostList.findContainingViewHolder(focused) ?: return
        val rowView = vh.itemView
        // Re-reporting the focused view through requestChildFocus gives the layout manager a fresh
        // focus change to position the row from.
        requestHostChildFocusSafely(rowView, focused)
    }

    /**
     * Heroes report their own focused index, rows report the focused position of their inner list,
     * and any other holder yields no snapshot.
     */
    fun captureFocusSnapshot(): HomeFragment.FocusSnapshot? {
        val focused = hostList.findFocus() ?: return null
        val vh = hostList.findContainingViewHolder(focused) ?: return null
        return when (vh) {
            is HeroVH -> {
                val itemPos = vh.getFocusedIndex()
                // A hero holder with NO_POSITION still ends as null, because snapshot's getOrNull
                // rejects -1.
                snapshot(vh.bindingAdapterPosition, itemPos)
            }
            is RowVH -> {
                val rowPos = vh.bindingAdapterPosition
                if (rowPos == RecyclerView.NO_POSITION) return null
                val inner = vh.itemView.findViewById<RecyclerView>(R.id.section_list)
                val innerChild = inner?.findFocus()
                val innerVh = innerChild?.let { inner?.findContainingViewHolder(it) }
                // If the inner list's focused holder cannot be found, item 0 is recorded.
                snapshot(rowPos, innerVh?.bindingAdapterPosition ?: 0)
            }
            else -> null
        }
    }

    fun restoreFocusSnapshot(snapshot: HomeFragment.FocusSnapshot, onDone: (() -> Unit)? = null) {
        // The new generation cancels any earlier restore still pending. The focus at call time is
        // kept so a later check can tell whether something else has moved focus since.
        val generation = ++restoreGeneration
        val callerFocus = hostList.rootView.findFocus()
        // Posting lets any pending layout or list update land before the first attempt.
        hostList.post {
            fun tryRestore(attempt: Int) {
                if (generation != restoreGeneration || !hostList.isAttachedToWindow) {
                    onDone?.invoke(); return
                }

                val currentFocus = hostList.rootView.findFocus()
                // If focus has moved to another view outside this list since the call, the restore
                // gives up rather than taking focus back.
                if (currentFocus != null && currentFocus !== callerFocus && !hostList.hasFocus()) {
                    onDone?.invoke(); return
                }

                // While the window lacks focus, layout is running or the list is empty, the
                // attempt waits one animation frame. Attempts 0 through 8 allow at most nine tries
                // before onDone is called.
                if (!hostList.hasWindowFocus() || hostList.isComputingLayout || currentList.isEmpty()) {
                    if (attempt < 8) hostList.postOnAnimation { tryRestore(attempt + 1) } else onDone?.invoke()
                    return
                }

                // The resolver gets each section's key and its non-null post ids, and returns a
                // section and item index, or null when nothing fits.
                val target = HomeFocusResolver.resolve(
                    currentList.map { HomeFocusResolver.Section(focusKey(it), focusItems(it).mapNotNull { item -> item.postId }) },
                    snapshot.sectionKey,
                    snapshot.postId,
                    snapshot.sectionPos,
                    snapshot.itemPos,
                )
                if (target == null) { onDone?.invoke(); return }
                val (targetSec, targetItem) = target
                // Heroes focus through their own holder. If that holder is not bound yet, the
                // whole resolve is repeated on a later frame with the same try limit.
                if (getItem(targetSec) is HomeSection.Hero) {
                    hostList.scrollToPosition(targetSec)
                    val heroVh = hostList.findViewHolderForAdapterPosition(targetSec) as? HeroVH
                    if (heroVh != null) heroVh.focusItemAt(targetItem, onDone)
                    else if (attempt < 8) hostList.postOnAnimation { tryRestore(attempt + 1) } else onDone?.invoke()
                } else {
                    // Rows go through focusRowItem, which takes a new row-focus generation and
                    // calls onDone when it finishes or gives up.
                    focusRowItem(targetSec, targetItem, 0, onDone = onDone)
                }
            }
            tryRestore(0)
        }
    }

    fun hasHero(): Boolean = itemCount > 0 && getItem(0) is HomeSection.Hero

    /** Zero-based index among [HomeSection.Row] sections up to and including [pos]; -1 if none. */
    fun rowIndexForPosition(pos: Int): Int {
        // Starting at -1 makes the first row count as 0. With [Hero, Text, Row, Text, Row], pos 4
        // gives 1 and pos 1 gives -1. pos must be below itemCount, or getItem throws.
        var rowCount = -1
        for (i in 0..pos) {
            if (getItem(i) is HomeSection.Row) rowCount++
        }
        return rowCount
    }

    /**
     * True when the list has a hero and no row section comes before the row at pos.
     */
    private fun isFirstRowAfterHero(pos: Int): Boolean {
        if (!hasHero()) return false
        return rowIndexForPosition(pos) == 0
    }

    fun isRowPosition(pos: Int): Boolean =
        pos in 0 until itemCount && getItem(pos) is HomeSection.Row

    fun isTextPosition(pos: Int): Boolean =
        pos in 0 until itemCount && getItem(pos) is HomeSection.Text

    /** Snap anchor = the topmost text directly above this row, or the row itself. */
    private fun leadingTextAnchorForRow(pos: Int): Int {
        // With [Hero, Text, Text, Row], pos 3 walks back to anchor 1, so scrolling to it shows
        // both headings above the row.
        var anchor = pos
        while (anchor > 0 && isTextPosition(anchor - 1)) anchor--
        return anchor
    }

    /**
     * Text and spacer sections are skipped. A bound RowVH or an unbound position ends the search
     * with a centred focus request. A bound holder of another kind is passed over, and reaching
     * the end does nothing.
     */
    private fun focusNextRow(fromPos: Int) {
        val total = itemCount
        var i = fromPos + 1
        while (i < total) {
            when (getItem(i)) {
                is HomeSection.Text -> { i++; continue }
                is HomeSection.Spacer -> { i++; continue }
                else -> {
                    // An unbound holder is null here, which lets the vh == null branch below hand
                    // the row to focusRowItem to scroll into view.
                    val vh = hostList.findViewHolderForAdapterPosition(i)
                    if (vh is RowVH) {
                        (hostList.layoutManager as? HomeCenteringLayoutManager)
                            ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.CENTER, i)
                        focusRowItem(i, 0, 0)
                        return
                    }
                    // Row not bound yet: focusRowItem scrolls it into view and retries until the RowVH binds.
                    if (vh == null) {
                        (hostList.layoutManager as? HomeCenteringLayoutManager)
                            ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.CENTER, i)
                        focusRowItem(i, 0, 0)
                        return
                    }
                }
            }
            i++
        }
    }

    fun focusFirstRowFromHero() {
        if (!hasHero()) return
        // Posted so the hero's own key handling finishes first. The first row after position 0 is
        // pinned to the top with forceRowPos.
        hostList.post {
            for (sec in 1 until itemCount) {
                when (getItem(sec)) {
                    is HomeSection.Row -> {
                        focusRowItem(sec, 0, 0, forceRowPos = true)
                        return@post
                    }
                    is HomeSection.Text -> continue
                    is HomeSection.Spacer -> continue
                    is HomeSection.Hero -> continue
                }
            }
        }
    }

    /** Scroll the list to the top and focus the hero's first item. */
    fun focusHeroFirstItem() {
        if (!hasHero()) return
        hostList.post {
            // Stopping a fling first keeps it from overriding the jump to offset 0.
            hostList.stopScroll()
            (hostList.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(0, 0)
            val vh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
            if (vh != null) {
                // Focus waits one more frame so it lands after the layout caused by the jump.
                hostList.post { vh.focusFirstItem() }
            } else {
                // If the hero is not bound, one frame and then one 80 ms delayed retry are tried
                // before giving up without notice.
                hostList.scrollToPosition(0)
                hostList.post {
                    val heroVh = hostList.findViewHolderForAdapterPosition(0) as? HeroVH
                    if (heroVh != null) heroVh.focusFirstItem()
                    else hostList.postDelayed({
                        (hostList.findViewHolderForAdapterPosition(0) as? HeroVH)?.focusFirstItem()
                    }, 80L)
                }
            }
        }
    }

    /**
     * Walks upward past text and spacers. A hero target scrolls to the top and focuses its first
     * item; a row target uses TITLE_TOP alignment.
     */
    private fun focusPrevRow(fromPos: Int) {
        val size = itemCount
        var sec = fromPos - 1
        while (sec in 0 until size) {
            when (getItem(sec)) {
                is HomeSection.Text -> { sec--; continue }
                is HomeSection.Spacer -> { sec--; continue }
                else -> {
                    val vh = hostList.findViewHolderForAdapterPosition(sec)
                    if (vh is HeroVH) {
                        hostList.stopScroll()
                        hostList.scrollToPosition(0)
                        hostList.post {
                            (hostList.layoutManager as? LinearLayoutManager)
                                ?.scrollToPositionWithOffset(0, 0)
                            // The holder found before scrolling is reused for the final focus,
                            // which is posted after the offset jump.
                            hostList.post { vh.focusFirstItem() }
                        }
                        return
                    }
                    if (vh is RowVH) {
                        (hostList.layoutManager as? HomeCenteringLayoutManager)
                            ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.TITLE_TOP, sec)
                        // The first row under the hero is pinned to the top with centring
                        // suppressed. If a heading sits directly above it, the pin uses the
                        // heading anchor so the text stays visible; otherwise the row itself goes
                        // to offset 0.
                        if (isFirstRowAfterHero(sec)) {
                            if (isTextPosition(sec - 1)) {
                                focusRowItem(sec, 0, 0, forceRowPos = true, suppressCenter = true)
                            } else {
                                focusRowItem(
                                    sec, 0, 0,
                                    forceRowPos = true,
                                    forceTopOffset = true,
                                    suppressCenter = true,
                                )
                            }
                        } else {
                            // Other rows only scroll if off screen, then get their title aligned
                            // to the top once focus lands.
                            focusRowItem(sec, 0, 0, alignTitleTop = true)
                        }
                        return
                    }
                    // An unbound row takes the same branches as a bound one, so focusRowItem can
                    // scroll it in and wait for binding.
                    if (vh == null) {
                        (hostList.layoutManager as? HomeCenteringLayoutManager)
                            ?.setNextAlignMode(HomeCenteringLayoutManager.AlignMode.TITLE_TOP, sec)
                        if (isFirstRowAfterHero(sec)) {
                            if (isTextPosition(sec - 1)) {
                                focusRowItem(sec, 0, 0, forceRowPos = true, suppressCenter = true)
                            } else {
                                focusRowItem(
                                    sec, 0, 0,
                                    forceRowPos = true,
                                    forceTopOffset = true,
                                    suppressCenter = true,
                                )
                            }
                        } else {
                            focusRowItem(sec, 0, 0, alignTitleTop = true)
                        }
                        return
                    }
                }
            }
            sec--
        }
    }

    /**
     * requestGeneration defaults to a new counter value only when omitted, which happens on the
     * first call. Every retry passes it explicitly, so retries never bump the counter. Attempts 0
     * through 6 allow at most seven passes before onDone is called.
     */
    private fun focusRowItem(
        pos: Int,
        itemPos: Int,
        attempt: Int,
        forceRowPos: Boolean = false,
        forceTopOffset: Boolean = false,
        suppressCenter: Boolean = false,
        alignTitleTop: Boolean = false,
        onDone: (() -> Unit)? = null,
        requestGeneration: Int = ++rowFocusGeneration,
    ) {
        if (pos !in 0 until itemCount) { onDone?.invoke(); return }
        // The scroll target is the topmost heading directly above the row, so the heading is
        // brought in with it.
        val scrollPos = leadingTextAnchorForRow(pos)
        // Scrolling happens only on the first attempt, so retries just wait for binding.
        if (attempt == 0) {
            hostList.stopScroll()
            if (forceRowPos) {
                val llm = hostList.layoutManager as? LinearLayoutManager
                if (llm != null) {
                    if (forceTopOffset) llm.scrollToPositionWithOffset(pos, 0)
                    else llm.scrollToPositionWithOffset(scrollPos, 0)
                } else {
                    hostList.scrollToPosition(if (forceTopOffset) pos else scrollPos)
                }
            } else {
                // Without forceRowPos, the list scrolls only when the anchor is outside the
                // visible range, which avoids jumping a row that is already on screen.
                val llm = hostList.layoutManager as? LinearLayoutManager
                val firstV = llm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
                val lastV = llm?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION
                if (firstV == RecyclerView.NO_POSITION || lastV == RecyclerView.NO_POSITION ||
                    scrollPos < firstV || scrollPos > lastV
                ) {
                    hostList.scrollToPosition(scrollPos)
                }
            }
        }
        // Waiting one animation frame lets the scroll lay out and bind the target row.
        hostList.postOnAnimation {
            if (requestGeneration != rowFocusGeneration || !hostList.isAttachedToWindow || !hostList.hasWindowFocus()) {
                onDone?.invoke(); return@postOnAnimation
            }
            val rowVh = hostList.findViewHolderForAdapterPosition(pos) as? RowVH
            if (rowVh == null) {
                if (attempt < 6) focusRowItem(
                    pos, itemPos, attempt + 1,
                    forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone, requestGeneration,
                )
                else onDone?.invoke()
                return@postOnAnimation
            }
            val inner = rowVh.itemView.findViewById<RecyclerView>(R.id.section_list)
            if (inner == null) { onDone?.invoke(); return@postOnAnimation }
            val count = inner.adapter?.itemCount ?: 0
            if (count == 0) { onDone?.invoke(); return@postOnAnimation }
            // Clamped to the inner list: itemPos 10 with 4 items focuses item 3.
            val target = itemPos.coerceIn(0, count - 1)
            inner.scrollToPosition(target)
            // Another frame lets the inner scroll bind the target child.
            inner.postOnAnimation {
                // Also stops if the row holder has been rebound to another outer position in the
                // meantime.
                if (requestGeneration != rowFocusGeneration || !inner.isAttachedToWindow || !inner.hasWindowFocus() || rowVh.bindingAdapterPosition != pos) {
                    onDone?.invoke(); return@postOnAnimation
                }
                val rowView = rowVh.itemView
                val child = inner.findViewHolderForAdapterPosition(target)?.itemView
                if (child == null) {
                    if (attempt < 6) focusRowItem(
                        pos, itemPos, attempt + 1,
                        forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone, requestGeneration,
                    )
                    else onDone?.invoke()
                    return@postOnAnimation
                }
                // For a non-focusable child, only the row is reported to the host. A retry follows
                // only when that report fails; otherwise the chain finishes.
                if (!child.isFocusable) {
                    if (!requestHostChildFocusSafely(rowView, null) && attempt < 6) {
                        focusRowItem(
                            pos, itemPos, attempt + 1,
                            forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone, requestGeneration,
                        )
                    } else onDone?.invoke()
                    return@postOnAnimation
                }
                // Registered before requestFocus, so it is already set when this focus change
                // reaches the layout manager.
                if (suppressCenter) {
                    (hostList.layoutManager as? HomeCenteringLayoutManager)?.suppressNextRequestFor(pos)
                }
                val requestedChildFocus = if (isDescendant(rowView, child)) child.requestFocus() else false
                // Both the host report and the child's own focus must succeed; otherwise the whole
                // step is retried.
                if (!requestHostChildFocusSafely(rowView, child) || !requestedChildFocus) {
                    if (attempt < 6) {
                        focusRowItem(
                            pos, itemPos, attempt + 1,
                            forceRowPos, forceTopOffset, suppressCenter, alignTitleTop, onDone, requestGeneration,
                        )
                    } else onDone?.invoke()
                    return@postOnAnimation
                }
                if (alignTitleTop) {
                    // Posted so title alignment runs after the scroll triggered by the focus
                    // change, and is skipped if the row has left the list.
                    hostList.post {
                        if (!isDescendant(hostList, rowView)) return@post
                        (hostList.layoutManager as? HomeCenteringLayoutManager)?.alignRowTitleTop(rowView)
                    }
                }
                if (requestedChildFocus) onDone?.invoke()
                if (forceRowPos) {
                    // Whatever is bound at position 0 (the hero when present) is pushed past the
                    // top padding. For example, bottom 120 with paddingTop 40 scrolls 81 px.
                    hostList.post {
                        val hero = hostList.findViewHolderForAdapterPosition(0)?.itemView ?: return@post
                        val bleed = hero.bottom - hostList.paddingTop + 1
                        if (bleed > 0) hostList.scrollBy(0, bleed)
                    }
                }
            }
        }
    }

    /**
     * Returns false when the row is no longer inside the host. A preferred child outside the row
     * falls back to the row itself. An IllegalArgumentException from requestChildFocus also counts
     * as failure, so callers retry.
     */
    private fun requestHostChildFocusSafely(rowView: View, preferredChild: View?): Boolean {
        if (!isDescendant(hostList, rowView)) return false
        val child = preferredChild
            ?.takeIf { isDescendant(rowView, it) }
            ?: rowView
        return try {
            hostList.requestChildFocus(rowView, child)
            true
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    /**
     * Walks up the parent chain, so a view counts as its own descendant; the walk stops at the
     * first parent that is not a View.
     */
    private fun isDescendant(parent: View, child: View): Boolean {
        var current: View? = child
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    companion object {
        /**
         * Private view type ids; each only has to differ from the other three.
         */
        private const val T_HERO = 0
        private const val T_TEXT = 1
        private const val T_ROW = 2
        private const val T_SPACER = 3
    }
}
