/*
 * Holds a grid title, base parameters and optional initial sort.
 */
package com.daldeno.nativescreen.querygrid

data class QuerySeed(
    val title: String,
    val base: QueryBase,
    val initialOrder: String?
)
