/*
 * Holds one immutable record of a post's details, from identifiers and text metadata to vote
 * counts, cast and related lists, with no behavior beyond what a Kotlin data class generates.
 */
package com.daldeno.nativescreen.single

/**
 * Most fields are nullable, so readers must handle absent values; the four counts, the watchlist
 * flag and both lists are non-null. subscriberStatus and playonline are typed Any?, so callers
 * must check their runtime type before use. The generated equals, hashCode and copy cover every
 * constructor property.
 */
data class SingleData(
    val postId: Long,
    val title: String?,
    val faName: String?,
    val playerTitle: String?,
    val postTitle: String?,
    val type: String?,
    val season: Int?,
    val seasonName: String?,
    val part: Int?,
    val saveIntervalSec: Int?,
    val wallpaper: String?,
    val thumbnail: String?,
    val release: String?,
    val time: String?,
    val status: String?,
    val network: String?,
    val genre: String?,
    val country: String?,
    val director: String?,
    val writer: String?,
    val stars: String?,
    val language: String?,
    val parentalGuide: String?,
    val imdbRate: String?,
    val imdbVote: String?,
    val criticsRate: String?,
    val likedCount: Int,
    val dislikedCount: Int,
    val totalVote: Int,
    val satisfaction: Int,
    val faPlot: String?,
    val notif1: String?,
    val notif2: String?,
    val trailerUrl: String?,
    val cast: List<CastItem>,
    val related: List<RelatedItem>,
    val watchlist: Boolean,
    val subscriberStatus: Any?,
    val playonline: Any?
)
