/*
 * One titled taxonomy section with its parsed items in server order.
 */
package com.daldeno.nativescreen.taxtv

data class TaxTvSection(
    val title: String,
    val items: List<TaxTvItem>
)
