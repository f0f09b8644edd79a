package com.daldeno.nativescreen.home

/** An entry of a horizontal row. id = the item's postId (or its title's hashcode),
 *  or for the trailing "more" tile a hashcode offset far past the item ids. */
sealed class RowItem(val id: Long) {
    /**
     * Falls back to the title's or faName's hashCode, or to the empty string's, so items without
     * postId and names can share an id.
     */
    class Item(val data: HomeItem) : RowItem(data.postId ?: (data.title ?: data.faName ?: "").hashCode().toLong())
    /**
     * The offset keeps "more" ids away from item ids. A blank title hashes as "more".
     */
    class More(val title: String, val params: String) :
        RowItem(9_000_000_000L + (title.ifBlank { "more" }).hashCode())
}
