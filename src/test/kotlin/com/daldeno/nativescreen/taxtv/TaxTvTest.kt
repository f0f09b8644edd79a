/*
 * Drives the categories screen opened from the side menu: its rails of terms, the grid a term
 * opens, and the error view with retry. @Before also clears TaxTvStore, so each test loads the
 * taxonomy from the stub API instead of a copy kept from an earlier test. Cards are identified by
 * a content description that joins a term's name and its title count.
 */
package com.daldeno.nativescreen.taxtv

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.AppState
import com.daldeno.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.HttpError
import stubs.api.gridRoutes
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class TaxTvTest {
    private val tv = TvHost()

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
        TaxTvStore.clear()
    }

    @After fun close() = tv.close()

    private fun openCategories() {
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        // Moves right into the side menu, then down one item, before opening it.
        tv.press("RIGHT")
        tv.press("DOWN")
        tv.press("CENTER")
    }

    private fun focusedCard() = tv.focused()?.contentDescription?.toString()

    @Test fun aTermOpensTheGridWithItsFilterAndOrderAndBackReturnsToIt() {
        tv.startApi()
        openCategories()
        // The first card of the first rail takes focus once loaded.
        assertTrue(tv.waitFor { focusedCard() == "فیلم‌ها، ۸ عنوان" })
        assertTrue(listOf("فیلم و سریال", "ژانر فیلم‌ها", "ژانر سریال‌ها").all { it in tv.screenTexts() })

        tv.press("DOWN")
        // DOWN moves to the next rail's first card, drama with three titles.
        assertEquals("درام، ۳ عنوان", focusedCard())
        tv.press("CENTER")
        // The films whose genre holds "درام", newest first.
        assertTrue(tv.waitFor { posterTitles() == listOf("Silent Harbor", "Monsoon Letters", "Tehran Nights") })
        assertTrue("درام" in tv.screenTexts())

        tv.press("BACK")
        // BACK restores focus to the term card that opened the grid.
        assertTrue(tv.waitFor { focusedCard() == "درام، ۳ عنوان" })
    }

    @Test fun aFailedLoadShowsTheErrorAndRetryLoadsTheRails() {
        val api = tv.startApi()
        // Every taxonomy request fails with a 503 and this message.
        api.route("GET", "/api/taxTv") { throw HttpError(503, "سرور در دسترس نیست") }
        openCategories()
        // The retry button takes focus.
        assertTrue(tv.waitFor { (tv.focused() as? TextView)?.text == "تلاش دوباره" })
        assertTrue("سرور در دسترس نیست" in tv.screenTexts())

        // Puts the normal routes back before retrying.
        api.gridRoutes()
        tv.press("CENTER")
        assertTrue(tv.waitFor { focusedCard() == "فیلم‌ها، ۸ عنوان" })
    }

    private fun posterTitles(): List<String> {
        val grid = tv.activity!!.window.decorView.views().filterIsInstance<RecyclerView>()
            .firstOrNull { it.layoutManager is GridLayoutManager && it.isShown } ?: return emptyList()
        // Cards that are not laid out have no view holder and are skipped. Each card's title is
        // its first TextView made only of Latin letters and spaces.
        return (0 until grid.adapter!!.itemCount).mapNotNull { grid.findViewHolderForAdapterPosition(it)?.itemView }
            .map { card -> card.views().filterIsInstance<TextView>().first { it.text.matches(Regex("[A-Za-z ]+")) }.text.toString() }
    }

    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
}
