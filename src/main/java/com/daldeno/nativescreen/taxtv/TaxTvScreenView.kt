package com.daldeno.nativescreen.taxtv

import android.content.Context
import android.util.TypedValue

private fun dp(ctx: Context, v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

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
private fun persianNumber(value: Int): String {
    val digits = value.toString()
    val fa = "۰۱۲۳۴۵۶۷۸۹"
    // Non-digit characters such as a leading minus pass through unchanged, e.g. -12 becomes "-۱۲".
    return digits.map { ch -> if (ch in '0'..'9') fa[ch - '0'] else ch }.joinToString("")
}
