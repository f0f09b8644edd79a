/*
 * Lazily loads typefaces from app assets and caches each in its own field on first use, with
 * separate files for two digit variants at several weights. The fields are volatile so a stored
 * face is visible to other threads. Two threads racing on an empty field may both load it, and the
 * last write stays.
 */
package com.daldeno.nativescreen

import android.content.Context
import android.graphics.Typeface

internal object NativeFonts {
  @Volatile private var regular: Typeface? = null
  @Volatile private var medium: Typeface? = null
  @Volatile private var demiBold: Typeface? = null
  @Volatile private var bold: Typeface? = null
  @Volatile private var latinRegular: Typeface? = null
  @Volatile private var latinMedium: Typeface? = null
  @Volatile private var latinBold: Typeface? = null

  /**
   * A failed load returns null and stores null, so every later call tries the asset again.
   */
  fun regular(ctx: Context): Typeface? = regular ?: load(ctx, "fonts/IRANYekanXFaNum-Regular.ttf").also { regular = it }

  fun medium(ctx: Context): Typeface? = medium ?: load(ctx, "fonts/IRANYekanXFaNum-Medium.ttf").also { medium = it }

  fun demiBold(ctx: Context): Typeface? = demiBold ?: load(ctx, "fonts/IRANYekanXFaNum-DemiBold.ttf").also { demiBold = it }

  fun bold(ctx: Context): Typeface? = bold ?: load(ctx, "fonts/IRANYekanXFaNum-Bold.ttf").also { bold = it }

  fun latinRegular(ctx: Context): Typeface? = latinRegular ?: load(ctx, "fonts/IRANYekanX-Regular.ttf").also { latinRegular = it }

  fun latinMedium(ctx: Context): Typeface? = latinMedium ?: load(ctx, "fonts/IRANYekanX-Medium.ttf").also { latinMedium = it }

  fun latinBold(ctx: Context): Typeface? = latinBold ?: load(ctx, "fonts/IRANYekanX-Bold.ttf").also { latinBold = it }

  /**
   * Any exception from createFromAsset, such as a missing file, becomes null instead of
   * propagating.
   */
  private fun load(ctx: Context, path: String): Typeface? = runCatching { Typeface.createFromAsset(ctx.assets, path) }.getOrNull()
}
