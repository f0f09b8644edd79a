package com.daldeno.nativescreen.home

/**
 * data is declared non-null, but the builder still null-checks it and its elements.
 */
data class HomeWidget(
    val type: String,
    val title: String?,
    val text: String?,
    val data: List<HomeItem>,
    val sParams: String?
)
