/*
 * Builds a fixed-size ImageView loader that plays an animated drawable resource, or shows a static
 * rounded gradient bar where animation is not used. create sets up the view and calls
 * setAnimatedLoader right away. startIfAnimated can later start the animation again on any
 * ImageView whose drawable is animated.
 */
package com.daldeno.nativescreen

import android.app.ActivityManager
import android.content.Context
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.daldeno.R

internal object AnimatedBrandLoader {
  fun create(context: Context, widthPx: Int, heightPx: Int): ImageView =
    ImageView(context).apply {
      isFocusable = false
      isFocusableInTouchMode = false
      scaleType = ImageView.ScaleType.FIT_CENTER
      layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
      setAnimatedLoader()
    }

  fun ImageView.setAnimatedLoader() {
    // API levels below P lack ImageDecoder and AnimatedImageDrawable, so those devices and low-RAM
    // devices get the static gradient and return early.
    val lowRam = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || lowRam) {
      setImageDrawable(
        GradientDrawable(
          GradientDrawable.Orientation.LEFT_RIGHT,
          intArrayOf(0x33F5AD11, 0xFFF5AD11.toInt(), 0x33F5AD11),
        ).apply {
          shape = GradientDrawable.RECTANGLE
          // A radius of 999 is larger than half of any normal bar height, so both ends render as
          // full semicircles.
          cornerRadius = 999f
        },
      )
      return
    }

  // A decode failure of any kind leaves the view empty and is only logged. Out-of-memory is caught
  // on its own so it logs without a stack trace.
  try {
    val decoded = ImageDecoder.decodeDrawable(
      ImageDecoder.createSource(resources, R.drawable.player_loader_sweep),
    )
    setImageDrawable(decoded)
    (decoded as? AnimatedImageDrawable)?.start()
  } catch (_: OutOfMemoryError) {
    setImageDrawable(null)
    Log.w("DaldeNo", "Skipped animated brand loader under memory pressure")
  } catch (throwable: Throwable) {
    setImageDrawable(null)
    Log.w("DaldeNo", "Animated brand loader is unsupported on this device", throwable)
  }
  }

  fun startIfAnimated(view: View) {
    // On these API levels the drawable can never be animated, so this check also avoids touching
    // AnimatedImageDrawable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

    val drawable = (view as? ImageView)?.drawable
    (drawable as? AnimatedImageDrawable)?.start()
  }
}
