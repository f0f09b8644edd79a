/*
 * Chooses an item's image URL, trying three fields in preferWide order.
 */
package com.daldeno.nativescreen.home

internal fun pickImg(item: HomeItem, preferWide: Boolean): String? =
    if (preferWide) item.wallpaper ?: item.bg ?: item.thumbnail
    else item.thumbnail ?: item.wallpaper ?: item.bg
