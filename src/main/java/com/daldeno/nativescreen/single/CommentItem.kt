/*
 * Holds one comment with its vote counts, its spoiler flag and its nested replies in childs.
 */
package com.daldeno.nativescreen.single

data class CommentItem(
    val commentId: String,
    val author: String?,
    val date: String?,
    val text: String?,
    val likedCount: Int,
    val dislikedCount: Int,
    val spoil: Boolean,
    val userId: String?,
    val countChild: Int,
    val childs: List<CommentItem>,
)
