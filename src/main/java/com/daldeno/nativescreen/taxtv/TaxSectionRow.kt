/*
 * Data for one rail: a section key, a title and its cards.
 */
package com.daldeno.nativescreen.taxtv

internal data class TaxSectionRow(
    val key: String,
    val title: String,
    val items: List<TaxTvItem>
)
