package com.daldeno.nativescreen.account

import org.json.JSONObject

/** The play settings the dashboard offers, under the keys the server stores them by. */
object AccountPlayset {
    data class Option<T>(val label: String, val value: T)

    val PLAY_QUALITIES = listOf(Option("1080p", 1080), Option("720p", 720), Option("480p", 480), Option("360p", 360))
    val SUB_SIZES = listOf(Option("کوچک", "30"), Option("متوسط", "38"), Option("بزرگ", "48"), Option("خیلی بزرگ", "58"))
    val SUB_COLORS = listOf(Option("سفید", "#FFFFFF"), Option("زرد", "#FFEB3B"), Option("سبز", "#7CFC00"))
    val SUB_BACKGROUNDS = listOf(Option("بدون زمینه", "none"), Option("نیمه‌شفاف", "rgba(0,0,0,0.5)"), Option("مشکی", "#000000"))

    /** Each value the server holds that is not one of the options, or is missing, becomes the option's default. */
    fun normalizePlayset(raw: JSONObject?): PlaySetState {
        fun pick(key: String, options: List<Option<String>>, default: String) =
            options.firstOrNull { it.value.equals(raw?.optString(key), true) }?.value ?: default
        val quality = raw?.optString("quality")?.trim()?.toIntOrNull()
        return PlaySetState(
            quality = PLAY_QUALITIES.firstOrNull { it.value == quality }?.value ?: 720,
            sizeSubtitle = pick("size_subtitle", SUB_SIZES, "38"),
            colorSubtitle = pick("color_subtitle", SUB_COLORS, "#FFFFFF"),
            bgSubtitle = pick("bg_subtitle", SUB_BACKGROUNDS, "rgba(0,0,0,0.5)"),
        )
    }
}
