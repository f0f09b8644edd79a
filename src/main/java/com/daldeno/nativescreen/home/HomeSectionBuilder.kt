/*
 * Turns the widget list into ordered sections: an optional hero from the first slider, then text
 * and row sections in widget order, then a footer spacer. Widgets of other types are dropped. Hero
 * and row items without a postId are filtered out.
 */
package com.daldeno.nativescreen.home

object HomeSectionBuilder {

    fun build(widgets: List<HomeWidget>): List<HomeSection> {
        val sections = ArrayList<HomeSection>()

        // Hero
        var firstSlider: HomeWidget? = null
        for (w in widgets) {
            // Only the first slider is used. The content loop below skips every slider, including
            // later ones.
            if (w.type.lowercase() == "slider") {
                firstSlider = w
                break
            }
        }
        var heroItems = emptyList<HomeItem>()
        if (firstSlider != null) {
            heroItems = firstSlider.data.filter { it.postId != null }
        }
        if (heroItems.isNotEmpty()) {
            sections.add(HomeSection.Hero(heroItems, firstSlider?.title))
        }

        var textIndex = 0
        var rowIndex = 0

        // Content
        for (w in widgets) {
            // Matching is case-insensitive, as in the hero search above.
            val type = w.type.lowercase()
            when (type) {
                "slider" -> { /* consumed by hero */ }
                "text" -> {
                    val body = w.text?.trim() ?: ""
                    // Blank text is skipped without advancing textIndex, so Text ids stay
                    // consecutive (1000, 1001, ...).
                    if (body.isNotEmpty()) {
                        sections.add(HomeSection.Text(body, textIndex))
                        textIndex++
                    }
                }
                "series_updates", "seriesupdates", "carousel",
                "seriescarousel", "latestseries", "latest_series",
                "leanback", "lenzback" -> {
                    val valid = w.data.filter { it.postId != null }
                    if (valid.isNotEmpty()) {
                        sections.add(HomeSection.Row(w.type.lowercase(), w.title, valid, w.sParams, rowIndex))
                        rowIndex++
                    }
                }
            }
        }

        // Footer spacer
        if (sections.isNotEmpty()) {
            // The spacer index is the section count. For example, a hero plus two rows gives
            // Spacer(3), with id 3003. When no other section was built, no spacer is added.
            sections.add(HomeSection.Spacer(sections.size))
        }
        return sections
    }
}
