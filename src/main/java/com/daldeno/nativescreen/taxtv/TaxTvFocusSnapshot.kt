/*
 * Records which section and item held focus, with optional row and item positions.
 */
package com.daldeno.nativescreen.taxtv

data class TaxTvFocusSnapshot(
    val sectionKey: String,
    val itemKey: String,
    val rowIndex: Int = -1,
    val itemIndex: Int = -1
)
