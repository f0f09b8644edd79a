/*
 * Display sections of the home list; each kind keeps its stableId in its own range: hero 1, text
 * 1000+, row 2000+, spacer 3000+.
 */
package com.daldeno.nativescreen.home

sealed class HomeSection(val stableId: Long) {
    class Hero(val items: List<HomeItem>, val title: String?) : HomeSection(1)
    class Text(val text: String, index: Int) : HomeSection(1000L + index)
    class Row(val widgetType: String, val title: String?, val items: List<HomeItem>, val sParams: String?, index: Int) : HomeSection(2000L + index)
    class Spacer(index: Int) : HomeSection(3000L + index)
}
