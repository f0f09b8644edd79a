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
 * LayoutManager vertical de la Home qui gère lui-même le défilement demandé par
 * requestChildRectangleOnScreen au lieu de laisser RecyclerView "amener l'enfant
 * visible" : une rangée ciblée est centrée dans la vue, ou son titre est calé en haut
 * ([AlignMode.TITLE_TOP]).
 *
 * La sélection de l'alignement par rangée se fait via [setNextAlignMode]/[alignRowTitleTop]
 * (et persiste via [stickyAlignPos]).
 */
class HomeCenteringLayoutManager(
    context: Context,
    private val rowGap: Int,
) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    private var suppressPos: Int = RecyclerView.NO_POSITION
    private var hostRecycler: RecyclerView? = null

    /** Courbe de décélération du défilement animé. */
    private val smoothInterpolator = LinearOutSlowInInterpolator()

    /**
     * Durée du défilement animé, proportionnelle à la distance et bornée entre
     * 120 et 260 ms.
     */
    private val minSmoothMs = 120
    private val maxSmoothMs = 260

    /**
     * Mode d'alignement vertical de l'enfant dans la vue.
     * [CENTER] : centre l'enfant au milieu de la vue (défaut).
     * [TITLE_TOP] : cale le haut du TITRE de la rangée à rowGap/2 sous le paddingTop.
     */
    enum class AlignMode { CENTER, TITLE_TOP }

    /**
     * Alignement à appliquer à la PROCHAINE requête de défilement (consommé après usage).
     * [nextAlignPos] optionnel : si non null, l'alignement n'est applicable que si la requête concerne
     *               cette position. Si une autre requête arrive en premier, il reste en attente.
     */
    private var nextAlignMode: AlignMode? = null
    private var nextAlignPos: Int? = null

    /**
     * Dernier alignement CONSOMMÉ pour une position donnée. Il est réappliqué à toute requête de
     * défilement suivante qui concerne cette position.
     */
    private var stickyAlignPos: Int = RecyclerView.NO_POSITION
    private var stickyAlignMode: AlignMode = AlignMode.CENTER

    /**
     * Pose un alignement pour la prochaine requête de défilement.
     *
     * @param mode      [AlignMode.TITLE_TOP] pour caler le titre en haut, [AlignMode.CENTER] pour un centrage vertical.
     * @param targetPos si non null, cet alignement ne s'applique QUE pour cette position. Si une autre
     *                  requête de défilement arrive d'abord, il reste en attente (pas consommé).
     */
    fun setNextAlignMode(mode: AlignMode, targetPos: Int? = null) {
        nextAlignMode = mode
        nextAlignPos = targetPos
    }

    /** Ignore la prochaine requête de défilement concernant cette position. */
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
     * On intercepte l'ajustement de RecyclerView et on applique nous-mêmes l'alignement voulu :
     *  - l'alignement armé par [setNextAlignMode] s'il vise cette position (il devient alors persistant) ;
     *  - sinon l'alignement persistant de cette position ;
     *  - sinon [AlignMode.CENTER].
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
     * Un titre texte suivi de la première rangée, alors qu'un hero est présent, est placé avec un
     * offset nul ; tout le reste est délégué à super.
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

    /** Cale le titre de la rangée [child] en haut et mémorise cet alignement pour sa position. */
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

        // L'alignement ne concerne que les rangées ; le reste suit le comportement par défaut.
        val pos = getPosition(child)
        if (pos == RecyclerView.NO_POSITION || !adapter.isRowPosition(pos)) {
            return super.requestChildRectangleOnScreen(parent, child, Rect(0, 0, child.width, child.height), immediate)
        }
        val parentH = parent.height - parent.paddingBottom - parent.paddingTop
        // A view with no usable height (not yet measured) never scrolls.
        if (parentH <= 0) return false

        // En TITLE_TOP sans titre trouvé, on retombe sur un centrage.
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

        // Avec un hero, une rangée ne redescend jamais au point de le faire réapparaître : le défilement
        // cible reste au moins égal à la hauteur du hero (+ rowGap/4).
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

        // Déjà aligné à la tolérance près : pas de défilement.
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
