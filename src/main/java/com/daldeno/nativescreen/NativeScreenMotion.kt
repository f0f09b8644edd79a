/*
 * Plays entrance animations on Android views and resets them to their resting state. The
 * "IfNeeded" variants animate an item only the first time its id enters the caller-owned set; on
 * later binds they call resetView instead. Plain slide-ins use the view's ViewPropertyAnimator.
 * Category titles and cards use keyframed ObjectAnimators built by
 * startKeyframedEntranceAnimation, and each one is tracked per view in keyframedAnimators so that
 * resetView or a new keyframed start can cancel it. Start delays grow with list position up to a
 * cap, which staggers the items.
 */
package com.daldeno.nativescreen

import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import java.util.WeakHashMap

object NativeScreenMotion {
    /**
     * Shared by every animation here; a factor of 1.25 eases out a little harder than the default
     * of 1.0.
     */
    private val itemEntranceInterpolator = DecelerateInterpolator(1.25f)
    // The keyframed animator running on each view, which view.animate().cancel() does not reach.
    private val keyframedAnimators = WeakHashMap<View, ObjectAnimator>()

    /**
     * Example with the defaults: position 5 waits 5*22 = 110 ms, and position 20 is capped at
     * index 12, so it waits 264 ms; the view starts 16dp low, which is 32px at density 2.
     */
    fun animateItemEntranceIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        itemId: Long,
        position: Int,
        maxDelayIndex: Int = 12,
        delayStepMs: Long = 22L,
        durationMs: Long = 280L
    ) {
        // add returns false when the id is already present, so a view bound again for a shown id
        // jumps to its final values instead of replaying, which also clears any half-run values
        // left on it.
        if (!animatedIds.add(itemId)) {
            resetView(view)
            return
        }

        val startTranslationY = view.resources.displayMetrics.density * 16f
        val delayMs = position.coerceAtMost(maxDelayIndex) * delayStepMs

        // Cancelling first stops a running animation from overwriting the start values set below.
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = startTranslationY
        view.scaleX = 0.988f
        view.scaleY = 0.988f
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delayMs)
            .setDuration(durationMs)
            .setInterpolator(itemEntranceInterpolator)
            .start()
    }

    /**
     * Cancels both kinds of animator, then restores the identity values; translationX is cleared
     * too, because the horizontal and keyframed entrances move on X.
     */
    fun resetView(view: View) {
        view.animate().cancel()
        keyframedAnimators.remove(view)?.cancel()
        view.alpha = 1f
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
    }

    fun animateViewIn(
        view: View,
        startDelayMs: Long = 0L,
        durationMs: Long = 300L,
        fromYDp: Int = 18,
        fromScale: Float = 1f
    ) {
        // Views that are not visible are left exactly as they are, including any earlier alpha or
        // offset.
        if (view.visibility != View.VISIBLE) {
            return
        }

        val startTranslationY = view.resources.displayMetrics.density * fromYDp
        view.animate().cancel()
        view.alpha = 0f
        view.translationY = startTranslationY
        view.scaleX = fromScale
        view.scaleY = fromScale
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(startDelayMs)
            .setDuration(durationMs)
            .setInterpolator(itemEntranceInterpolator)
            .start()
    }

    fun animateHorizontalEntranceIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        itemId: Long,
        position: Int,
        startDelayMs: Long = 0L,
        maxDelayIndex: Int = 12,
        delayStepMs: Long = 28L,
        durationMs: Long = 320L,
        fromXDp: Int = 24,
        fromScale: Float = 0.992f
    ) {
        if (!animatedIds.add(itemId)) {
            resetView(view)
            return
        }

        val startTranslationX = view.resources.displayMetrics.density * fromXDp
        // Example: startDelayMs 100 at position 3 gives 100 + 3*28 = 184 ms.
        val delayMs = startDelayMs + position.coerceAtMost(maxDelayIndex) * delayStepMs

        view.animate().cancel()
        view.alpha = 0f
        view.translationX = startTranslationX
        view.scaleX = fromScale
        view.scaleY = fromScale
        view.animate()
            .alpha(1f)
            .translationX(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(delayMs)
            .setDuration(durationMs)
            .setInterpolator(itemEntranceInterpolator)
            .start()
    }

    fun animateViewInFromRight(
        view: View,
        startDelayMs: Long = 0L,
        durationMs: Long = 320L,
        fromXDp: Int = 24,
        fromScale: Float = 1f
    ) {
        if (view.visibility != View.VISIBLE) {
            return
        }

        val startTranslationX = view.resources.displayMetrics.density * fromXDp
        view.animate().cancel()
        view.alpha = 0f
        view.translationX = startTranslationX
        view.scaleX = fromScale
        view.scaleY = fromScale
        view.animate()
            .alpha(1f)
            .translationX(0f)
            .scaleX(1f)
            .scaleY(1f)
            .setStartDelay(startDelayMs)
            .setDuration(durationMs)
            .setInterpolator(itemEntranceInterpolator)
            .start()
    }

    /**
     * Slides in from the left (negative X) while alpha lags behind: it is only 0.34 at 42% of the
     * duration. Example: fromXDp 34 at density 3 starts at -102px and reaches about -16.3px at
     * 70%.
     */
    fun animateCategorySectionTitleIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        itemId: Long,
        position: Int,
        startDelayMs: Long = 0L,
        maxDelayIndex: Int = 6,
        delayStepMs: Long = 56L,
        durationMs: Long = 430L,
        fromXDp: Int = 34
    ) {
        if (!animatedIds.add(itemId)) {
            resetView(view)
            return
        }

        val density = view.resources.displayMetrics.density
        val startTranslationX = density * fromXDp
        val delayMs = startDelayMs + position.coerceAtMost(maxDelayIndex) * delayStepMs

        startKeyframedEntranceAnimation(
            view = view,
            startDelayMs = delayMs,
            durationMs = durationMs,
            alphaValues = floatArrayOf(0f, 0.34f, 1f),
            alphaFractions = floatArrayOf(0f, 0.42f, 1f),
            translationXValues = floatArrayOf(-startTranslationX, -startTranslationX * 0.16f, 0f),
            translationXFractions = floatArrayOf(0f, 0.7f, 1f),
            translationYValues = floatArrayOf(0f, 0f, 0f),
            translationYFractions = floatArrayOf(0f, 0.7f, 1f),
            scaleValues = floatArrayOf(0.996f, 1f, 1f),
            scaleFractions = floatArrayOf(0f, 0.78f, 1f)
        )
    }

    /**
     * Enters from the right and from 22dp below, and slightly overshoots its size (scale 1.01 at
     * 78%) before settling at 1.
     */
    fun animateCategoryCardIfNeeded(
        view: View,
        animatedIds: MutableSet<Long>,
        itemId: Long,
        position: Int,
        startDelayMs: Long = 0L,
        maxDelayIndex: Int = 10,
        delayStepMs: Long = 34L,
        durationMs: Long = 360L,
        fromXDp: Int = 24
    ) {
        if (!animatedIds.add(itemId)) {
            resetView(view)
            return
        }

        val density = view.resources.displayMetrics.density
        val startTranslationX = density * fromXDp
        val delayMs = startDelayMs + position.coerceAtMost(maxDelayIndex) * delayStepMs

        startKeyframedEntranceAnimation(
            view = view,
            startDelayMs = delayMs,
            durationMs = durationMs,
            alphaValues = floatArrayOf(0f, 0.18f, 0.78f, 1f),
            alphaFractions = floatArrayOf(0f, 0.2f, 0.7f, 1f),
            translationXValues = floatArrayOf(
                startTranslationX,
                startTranslationX * 0.16f,
                startTranslationX * 0.04f,
                0f
            ),
            translationXFractions = floatArrayOf(0f, 0.24f, 0.72f, 1f),
            translationYValues = floatArrayOf(
                22f * density,
                10f * density,
                3f * density,
                0f
            ),
            translationYFractions = floatArrayOf(0f, 0.3f, 0.76f, 1f),
            scaleValues = floatArrayOf(0.968f, 0.985f, 1.01f, 1f),
            scaleFractions = floatArrayOf(0f, 0.3f, 0.78f, 1f)
        )
    }

    /**
     * Only visible children advance the stagger index, so hidden children leave no gap in timing.
     * Example: the third visible child with startDelayMs 50 and stepDelayMs 40 waits 130 ms and
     * starts fromYDp+4 low; the extra offset stops growing after five children, at fromYDp+10.
     */
    fun animateStaggeredChildren(
        container: ViewGroup,
        startDelayMs: Long,
        stepDelayMs: Long,
        fromYDp: Int = 16
    ) {
        var animatedIndex = 0
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child.visibility != View.VISIBLE) {
                continue
            }
            animateViewIn(
                view = child,
                startDelayMs = startDelayMs + animatedIndex * stepDelayMs,
                durationMs = 270L,
                fromYDp = fromYDp + animatedIndex.coerceAtMost(5) * 2,
                fromScale = 1f
            )
            animatedIndex++
        }
    }

    /**
     * Each values array must hold at least as many entries as its fractions array, because
     * keyframesHolder indexes values by the fraction index and would otherwise throw.
     */
    private fun startKeyframedEntranceAnimation(
        view: View,
        startDelayMs: Long,
        durationMs: Long,
        alphaValues: FloatArray,
        alphaFractions: FloatArray,
        translationXValues: FloatArray,
        translationXFractions: FloatArray,
        translationYValues: FloatArray,
        translationYFractions: FloatArray,
        scaleValues: FloatArray,
        scaleFractions: FloatArray
    ) {
        view.animate().cancel()
        keyframedAnimators.remove(view)?.cancel()
        // Applied at once so the view sits at the first keyframe during the start delay instead of
        // keeping its previous values; an empty array falls back to the resting value.
        view.alpha = alphaValues.firstOrNull() ?: 1f
        view.translationX = translationXValues.firstOrNull() ?: 0f
        view.translationY = translationYValues.firstOrNull() ?: 0f
        view.scaleX = scaleValues.firstOrNull() ?: 1f
        view.scaleY = scaleValues.firstOrNull() ?: 1f

        ObjectAnimator.ofPropertyValuesHolder(
            view,
            keyframesHolder("alpha", alphaFractions, alphaValues),
            keyframesHolder("translationX", translationXFractions, translationXValues),
            keyframesHolder("translationY", translationYFractions, translationYValues),
            keyframesHolder("scaleX", scaleFractions, scaleValues),
            keyframesHolder("scaleY", scaleFractions, scaleValues)
        ).apply {
            startDelay = startDelayMs
            duration = durationMs
            interpolator = itemEntranceInterpolator
            // Stored so that resetView or a later start can cancel this animator; the entry is not
            // removed when the animation ends, only by those calls.
            keyframedAnimators[view] = this
        }.start()
    }

    /**
     * Pairs fractions[i] with values[i] as one keyframe each and binds them to the View property
     * given by name.
     */
    private fun keyframesHolder(
        propertyName: String,
        fractions: FloatArray,
        values: FloatArray
    ): PropertyValuesHolder {
        val keyframes = Array(fractions.size) { index ->
            Keyframe.ofFloat(fractions[index], values[index])
        }
        return PropertyValuesHolder.ofKeyframe(propertyName, *keyframes)
    }
}
