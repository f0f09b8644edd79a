/*
 * Picks a brand loading view by size. Large requests go to AnimatedBrandLoader, and smaller ones
 * get SweepLogoView, which draws a dim copy of the logo and then a bright copy clipped to a band
 * that slides left to right. The sweep animator runs only while the view is attached and both it
 * and its window are visible. It is stopped on any other lifecycle change.
 */
package com.daldeno.nativescreen

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.daldeno.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object NativeBrandLoader {
  /**
   * At density 2 this gives 336px, with a height of 84px.
   */
  fun largeLoaderWidthPx(context: Context): Int = dp(context, 168)

  fun largeLoaderHeightPx(context: Context): Int = dp(context, 42)

  fun create(context: Context, widthPx: Int, heightPx: Int): View {
    // Either side at 48dp or more counts as large. A 168x42dp request passes on its width alone.
    if (shouldUseSplashStyleLoader(context, widthPx, heightPx)) {
      createSplashStyleLoader(context, widthPx, heightPx)?.let { return it }
    }

    return SweepLogoView(context, R.drawable.app_logo).apply {
      isFocusable = false
      isFocusableInTouchMode = false
      layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
    }
  }

  private fun shouldUseSplashStyleLoader(context: Context, widthPx: Int, heightPx: Int): Boolean {
    val thresholdPx = 48f * context.resources.displayMetrics.density
    return widthPx >= thresholdPx || heightPx >= thresholdPx
  }

  private fun createSplashStyleLoader(context: Context, widthPx: Int, heightPx: Int): View? =
    AnimatedBrandLoader.create(context, widthPx, heightPx)

  private fun dp(context: Context, value: Int): Int =
    (value * context.resources.displayMetrics.density).roundToInt()

  private class SweepLogoView(
    context: Context,
    logoRes: Int,
  ) : View(context) {
    // Two separately mutated copies are used so that tinting one does not change the other through
    // shared drawable state.
    private val baseDrawable =
      AppCompatResources.getDrawable(context, logoRes)?.mutate()?.let(DrawableCompat::wrap)
    private val sweepDrawable =
      AppCompatResources.getDrawable(context, logoRes)?.mutate()?.let(DrawableCompat::wrap)
    private val drawBounds = Rect()
    private var animatorRunning = false
    // The range starts and ends beyond 0 and 1 so the band begins fully off the left edge and
    // leaves fully past the right.
    private val sweepAnimator = ValueAnimator.ofFloat(-0.32f, 1.18f).apply {
      duration = 1350L
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
      addUpdateListener { animator ->
        sweepProgress = animator.animatedValue as Float
        invalidate()
      }
    }
    private var sweepProgress = -0.32f

    init {
      baseDrawable?.let {
        DrawableCompat.setTint(it, 0x7AFFFFFF)
        it.alpha = 255
      }
      sweepDrawable?.let {
        DrawableCompat.setTint(it, 0xFFE6830A.toInt())
        it.alpha = 255
      }
    }

    // Every lifecycle hook routes to updateAnimationState, which alone decides whether the
    // animator runs.
    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      updateAnimationState()
    }

    override fun onDetachedFromWindow() {
      stopAnimation()
      super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
      super.onVisibilityChanged(changedView, visibility)
      updateAnimationState()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
      super.onWindowVisibilityChanged(visibility)
      updateAnimationState()
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      val base = baseDrawable ?: return
      val sweep = sweepDrawable ?: return
      // Nothing is drawn if either drawable failed to load or there is no usable area yet.
      if (!resolveBounds(base.intrinsicWidth, base.intrinsicHeight)) return

      base.bounds = drawBounds
      base.draw(canvas)

      val bandWidth = max((drawBounds.width() * 0.28f).roundToInt(), 1)
      // For a width of 100, the band is 28 wide and bandLeft = left + round(128 * progress) - 28.
      // At -0.32 this gives -69, and the band ends at -41, off the left. At 1.18 it gives 123,
      // past the right edge.
      val bandLeft = drawBounds.left + ((drawBounds.width() + bandWidth) * sweepProgress).roundToInt() - bandWidth
      // Save and restore keep the clip on the sweep copy only.
      val saveCount = canvas.save()
      canvas.clipRect(
        bandLeft,
        drawBounds.top,
        bandLeft + bandWidth,
        drawBounds.bottom,
      )
      sweep.bounds = drawBounds
      sweep.draw(canvas)
      canvas.restoreToCount(saveCount)
    }

    // Fits the drawable inside the padding and centres it. With 200x50 available and a 100x100
    // intrinsic size, the scale is 0.5, giving 50x50 at paddingLeft + 75. It returns false if
    // either size is not positive.
    private fun resolveBounds(intrinsicWidth: Int, intrinsicHeight: Int): Boolean {
      val availableWidth = width - paddingLeft - paddingRight
      val availableHeight = height - paddingTop - paddingBottom
      if (availableWidth <= 0 || availableHeight <= 0 || intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        return false
      }

      val scale = min(
        availableWidth.toFloat() / intrinsicWidth.toFloat(),
        availableHeight.toFloat() / intrinsicHeight.toFloat(),
      )
      val drawWidth = max((intrinsicWidth * scale).roundToInt(), 1)
      val drawHeight = max((intrinsicHeight * scale).roundToInt(), 1)
      val left = paddingLeft + (availableWidth - drawWidth) / 2
      val top = paddingTop + (availableHeight - drawHeight) / 2
      drawBounds.set(left, top, left + drawWidth, top + drawHeight)
      return true
    }

    private fun updateAnimationState() {
      if (visibility == VISIBLE && windowVisibility == VISIBLE && isAttachedToWindow) {
        startAnimation()
      } else {
        stopAnimation()
      }
    }

    private fun startAnimation() {
      // The flag stops repeated visibility callbacks from restarting the animator from the
      // beginning.
      if (animatorRunning) return
      animatorRunning = true
      sweepAnimator.start()
    }

    private fun stopAnimation() {
      if (!animatorRunning) return
      animatorRunning = false
      sweepAnimator.cancel()
      // Resetting progress puts the band off-screen, so the redraw shows only the dim logo.
      sweepProgress = -0.32f
      invalidate()
    }
  }
}
