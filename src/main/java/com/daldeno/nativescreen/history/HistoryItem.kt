/*
 * Holds one watch-history entry; progress is a 0 to 100 percentage.
 */
package com.daldeno.nativescreen.history

data class HistoryItem(
    val id: Long,
    val postId: Long,
    val title: String,
    val thumb: String?,
    val progress: Int,
    val type: String?,
    val season: Int,
    val part: Int,
)
