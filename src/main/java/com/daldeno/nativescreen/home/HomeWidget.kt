/*
 * One home widget as input to HomeSectionBuilder.
 */
package com.daldeno.nativescreen.home

data class HomeWidget(
    val type: String,
    val title: String?,
    val text: String?,
    val data: List<HomeItem>,
    val sParams: String?
)
