/*
 * Holds one home entry as read from server JSON; every field is nullable because the parser turns
 * absent, JSON-null or blank values into null, and postId may come from several id keys.
 */
package com.daldeno.nativescreen.home

data class HomeItem(
    val postId: Long?,
    val title: String?,
    val faName: String?,
    /** Raw server type (post_type / content_type / media_type / type). */
    val contentType: String?,
    val release: String?,
    val thumbnail: String?,
    val bg: String?,
    val wallpaper: String?,
    val genre: String?,
    val season: String?,
    val part: String?,
    val imdbRate: String?,
    val faPlot: String?,
    val likedCount: String?,
    val vote: String?,
    val notif1: String?,
    val notif2: String?,
    val country: String?,
    val stars: String?,
    val language: String?,
    val director: String?
)
