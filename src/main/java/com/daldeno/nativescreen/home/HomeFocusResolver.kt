package com.daldeno.nativescreen.home

import kotlin.math.abs

object HomeFocusResolver {
    data class Section(val key: String?, val ids: List<Long>)

    /**
     * Finds the section and column to focus among the non-empty sections: first the item
     * [postId] (in sections with the same [key] first), otherwise the same-key section nearest
     * to [sectionPos], otherwise the nearest section, with [itemPos] clamped to its size.
     */
    fun resolve(
        sections: List<Section>,
        key: String?,
        postId: Long?,
        sectionPos: Int,
        itemPos: Int,
    ): Pair<Int, Int>? {
        /**
         * Empty sections can never be focused, so they are excluded from every later search.
         */
        val valid = sections.indices.filter { sections[it].ids.isNotEmpty() }
        if (valid.isEmpty()) return null

        /**
         * A null key matches no section, leaving only the global search.
         */
        val sameKey = valid.filter { key != null && sections[it].key == key }
        if (postId != null) {
            // distinct keeps same-key sections first, then the remaining ones, each checked once;
            // the first occurrence of postId wins.
            for (sec in (sameKey + valid).distinct()) {
                val col = sections[sec].ids.indexOf(postId)
                if (col >= 0) return sec to col
            }
        }

        /**
         * The non-null assertion holds because valid is non-empty; ties in distance go to the
         * lower index.
         */
        val sec = sameKey.minByOrNull { abs(it - sectionPos) } ?: valid.minByOrNull { abs(it - sectionPos) }!!
        /**
         * lastIndex is at least 0 here since the section is non-empty, so a negative or too large
         * itemPos is clamped into range.
         */
        val col = itemPos.coerceIn(0, sections[sec].ids.lastIndex)
        return sec to col
    }
}
