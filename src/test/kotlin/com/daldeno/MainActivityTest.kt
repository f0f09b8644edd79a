/*
 * Walks MainActivity's side menu with D-pad presses on the Robolectric TV host. Each test starts
 * from a fresh launch with AppState cleared and waits for a focused view, so the presses act on a
 * settled screen. inMenu climbs from the focused view through its parents to tell whether focus
 * sits inside menu_list. The test opens the menu from the content edge, selects each row in turn,
 * and checks that one fragment shows per row and the order of their tags. It then checks that BACK
 * closes the menu and a second BACK finishes the activity.
 */
package com.daldeno

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.nativescreen.home.HomeFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class MainActivityTest {
    private val tv = TvHost()

    @Before fun start() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
    }

    @After fun close() = tv.close()

    private val main get() = tv.activity as MainActivity
    /**
     * False when nothing has focus or when no view from the focused one up its parent chain is the
     * menu list.
     */
    private fun inMenu() = tv.focused()?.let { f -> generateSequence(f) { it.parent as? View }.any { it.id == R.id.menu_list } } == true

    @Test fun menuOpensFromTheContentEdgeAndEachRowOpensItsScreen() {
        assertTrue(main.supportFragmentManager.findFragmentByTag("home") is HomeFragment)
        assertFalse(inMenu())
        // The hero's first card is the start-most view: one more step toward the start opens the menu.
        tv.press("RIGHT")
        assertTrue(inMenu())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.menu_scrim).visibility)
        assertTrue("خانه" in tv.screenTexts().joinToString())

        tv.press("CENTER")
        assertFalse(inMenu())
        assertTrue(main.supportFragmentManager.findFragmentByTag("home")!!.isVisible)

        // Down the menu: each row opens its own screen and marks itself.
        val rows = main.findViewById<RecyclerView>(R.id.menu_list).adapter!!.itemCount
        val keys = mutableListOf("home")
        // Each pass reopens the menu, moves one row down and selects it, so the rows after home
        // are visited in list order.
        repeat(rows - 1) {
            if (keys.last() == "search") {
                // Search: UP from the keyboard reaches the query field, and RIGHT there opens the menu.
                repeat(2) { tv.press("UP") }
                assertTrue(tv.focused() is EditText)
                tv.press("RIGHT")
                assertTrue(inMenu())
            } else main.openMenuFromContent()
            tv.pump(100)
            tv.press("DOWN")
            tv.press("CENTER")
            assertFalse(inMenu())
            // Only one fragment may be visible after a selection, and its tag is recorded as that
            // row's key.
            val shown = main.supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag }
            assertEquals(1, shown.size)
            keys += shown.single()!!
        }
        assertEquals(listOf("home", "categories", "search", "watchlist", "history", "purchase", "account"), keys)

        main.openMenuFromContent()
        tv.press("BACK")
        assertFalse(inMenu())
        // Keeps a reference first, because main reads tv.activity again on each access.
        val activity = main
        tv.press("BACK")
        assertTrue(activity.isFinishing)
    }
}
