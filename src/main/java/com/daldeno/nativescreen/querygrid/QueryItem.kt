/*
 * A grid entry with a server id, title, and optional subtitle and poster.
 */
package com.daldeno.nativescreen.querygrid

data class QueryItem(
    val id: Long,
    val title: String,
    val subtitle: String?,
    val poster: String?
)
