/*
 * One taxonomy term; TaxTvParser always fills termId and leaves any absent optional field null.
 */
package com.daldeno.nativescreen.taxtv

data class TaxTvItem(
    val termId: String,
    val taxonomy: String?,
    val slug: String?,
    val name: String?,
    val count: Int?,
    val image: String?
)
