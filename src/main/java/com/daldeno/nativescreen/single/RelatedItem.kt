/*
 * Holds a related title: its post id plus optional display fields.
 */
package com.daldeno.nativescreen.single

data class RelatedItem(
    val postId: Long, val title: String?, val thumbnail: String?,
    val release: String?, val imdbRate: String?,
)
