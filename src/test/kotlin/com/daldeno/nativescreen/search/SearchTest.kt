/*
 * Tests the search screen end to end on the TV host. @Before clears AppState, starts the stub API
 * and launches the main activity. It then walks the side menu to the search entry and keeps the
 * results RecyclerView found in the search fragment's view. Tests type by focusing on-screen
 * keyboard keys through their content descriptions and pressing CENTER, as a remote would, then
 * wait on the results adapter's item count.
 */
package com.daldeno.nativescreen.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.nativescreen.single.SingleFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class SearchTest {
    private val tv = TvHost()
    private lateinit var results: RecyclerView

    @Before fun openSearchFromTheMenu() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.press("RIGHT")
        // Asserting on each press makes the setup fail, rather than loop on, as soon as a press
        // returns false.
        while (tv.focused()?.contentDescription != "جستجو") assertTrue(tv.press("DOWN"))
        tv.press("CENTER")
        val main = tv.activity as MainActivity
        assertTrue(tv.waitFor { main.supportFragmentManager.findFragmentByTag("search")?.isVisible == true })
        results = main.supportFragmentManager.findFragmentByTag("search")!!.view!!.findGrid()!!
    }

    @After fun close() = tv.close()

    /**
     * Depth-first search that returns the first RecyclerView, counting the view itself.
     */
    private fun View.findGrid(): RecyclerView? =
        this as? RecyclerView ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).findGrid() } }

    /** Presses the on-screen keyboard's key with this label, as the remote would. */
    private fun key(label: String) {
        val found = ArrayList<View>()
        // This lookup matches descriptions containing the label in any case, so the filter below
        // keeps only exact, focusable matches.
        tv.activity!!.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first { it.contentDescription == label && it.isFocusable }.requestFocus()
        tv.press("CENTER")
    }

    /**
     * One key press per character, so the query is built letter by letter.
     */
    private fun typeOnKeyboard(text: String) = text.forEach { key(it.toString()) }

    @Test fun typingListsTheMatchingTitlesOpensOneAndPagesOn() {
        // The keyboard's q key holds focus when search opens.
        assertEquals("q", tv.focused()?.contentDescription)
        typeOnKeyboard("orb")
        // Only one stub title matches "orb".
        assertTrue(tv.waitFor { results.adapter!!.itemCount == 1 })
        assertTrue(tv.screenTexts().any { it.startsWith("The Last Orbit") })
        // The card opens the title through openSingle; BACK returns to the card.
        results.getChildAt(0).requestFocus()
        tv.press("CENTER")
        val main = tv.activity as MainActivity
        assertTrue(tv.waitFor { (main.supportFragmentManager.findFragmentByTag("single") as? SingleFragment)?.isVisible == true })
        assertTrue(tv.waitFor { tv.screenTexts().any { "آخرین مدار" in it } })
        tv.press("BACK")
        // Focus must come back to the same card, not the keyboard.
        assertTrue(tv.waitFor { results.getChildAt(0).hasFocus() })

        // 40 more titles named "Harbor n" beside "Silent Harbor": two pages of 36.
        @Suppress("UNCHECKED_CAST")
        (tv.api.titles as MutableList<JSONObject>) += (1..40).map { JSONObject(tv.api.title(101).toString()).put("id", 1000 + it).put("title", "Harbor $it") }
        // Three deletes clear the three letters of "orb".
        repeat(3) { key("پاک کردن حرف قبلی") }
        typeOnKeyboard("harbor")
        // 41 titles match (Silent Harbor plus the 40 copies), and the first page holds 36.
        assertTrue(tv.waitFor { results.adapter!!.itemCount == 36 })
        results.getChildAt(0).requestFocus()
        // Eight DOWN presses must reach far enough to load the other five, 36 + 5 = 41.
        repeat(8) { tv.press("DOWN") }
        assertTrue(tv.waitFor { results.adapter!!.itemCount == 41 })
        // BACK from the results returns to the keyboard.
        tv.press("BACK")
        assertEquals("q", tv.focused()?.contentDescription)
    }

    @Test fun clearingTheQueryEmptiesTheResults() {
        // Persian letters find the title by its Persian name.
        key("فا")
        typeOnKeyboard("مدار")
        assertTrue(tv.waitFor { results.adapter!!.itemCount == 1 })
        // Four deletes for the four letters. The count must be 0 at once, without waiting for a
        // reply.
        repeat(4) { key("پاک کردن حرف قبلی") }
        assertEquals(0, results.adapter!!.itemCount)
        // After 600 ms, no late reply may refill the list and no empty-result message may show for
        // the cleared query.
        tv.pump(600)
        assertEquals(0, results.adapter!!.itemCount)
        assertTrue(tv.screenTexts().none { it.contains("یافت نشد") })
    }

    @Test fun aSearchWithoutMatchesSaysSo() {
        typeOnKeyboard("zq")
        // The no-results message quotes the query.
        assertTrue(tv.waitFor { "نتیجه‌ای برای «zq» یافت نشد" in tv.screenTexts() })
        assertEquals(0, results.adapter!!.itemCount)
    }
}
