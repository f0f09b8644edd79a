/*
 * Tests the watchlist screen and NativeScreenHostActivity, which builds a screen from the route
 * and params extras of its intent. Sign-in comes from a Session saved to SessionStore or set on
 * AppState, with its token mapped to user 7 on the stub API. The user's list is seeded directly in
 * the stub's watchlists. Opening a card is seen through NativeScreenStateStore.pop, which returns
 * the state the screen saved before leaving, or through the activity's deep link.
 */
package com.daldeno.nativescreen.watchlist

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.nativescreen.NativeScreenHostActivity
import com.daldeno.nativescreen.NativeScreenStateStore
import com.daldeno.nativescreen.querygrid.QueryBase
import com.daldeno.nativescreen.querygrid.QuerySeed
import com.daldeno.nativescreen.querygrid.toJsonString
import java.util.concurrent.CopyOnWriteArrayList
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
class WatchlistTest {
    private val tv = TvHost()

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    /**
     * All on-screen texts in one string, so a single contains can search across them.
     */
    private fun screen() = tv.screenTexts().joinToString()

    @Test fun watchlistListsTheSavedTitlesAndACardOpensItsTitle() {
        val api = tv.startApi()
        api.sessions["tok"] = 7L
        SessionStore.save(tv.app, Session(7, "tok"))
        // Two saved titles, with 104 listed first.
        api.watchlists[7L] = CopyOnWriteArrayList(listOf(104L, 201L))
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.press("RIGHT")
        // Up to six DOWN presses until the watchlist menu item is focused.
        repeat(6) { if (tv.focused()?.contentDescription != "لیست تماشا") tv.press("DOWN") }
        tv.press("CENTER")
        // The first saved title has focus and the second is shown.
        assertTrue(tv.waitFor { screen().contains("The Last Orbit [FOCUSED]") && "Northern Lights" in tv.screenTexts() })
        // The first card begins beside the collapsed side menu, not under it.
        val card = IntArray(2).also { tv.focused()!!.getLocationOnScreen(it) }[0] + tv.focused()!!.width
        val menu = IntArray(2).also { tv.activity!!.findViewById<View>(R.id.menu_container).getLocationOnScreen(it) }[0]
        // The card's right edge must not pass the menu's left edge.
        assertTrue("$card > $menu", card <= menu)

        tv.press("CENTER")
        // Opening saved the watchlist's state, with the opened card's id, before leaving.
        val opened = NativeScreenStateStore.pop()!!
        assertEquals("watchlist", opened.route)
        assertEquals(104L, opened.state!!.getLong("focusedId"))
    }

    @Test fun signedOutShowsTheLoginPrompt() {
        val api = tv.startApi()
        // No session exists anywhere, so the screen can only prompt for sign-in.
        tv.start(Intent(tv.app, NativeScreenHostActivity::class.java).putExtra("route", "watchlist")
            .putExtra("params", Bundle().apply { putString("apiBase", api.apiBase) }))
        // The sign-in button takes focus.
        assertTrue(tv.waitFor { (tv.focused() as? TextView)?.text == "ورود به حساب" })
        assertTrue("برای مشاهده لیست تماشا، ابتدا وارد حساب شوید." in tv.screenTexts())
    }

    @Test fun theHostOpensEachRouteItsIntentNames() {
        val api = tv.startApi()
        api.sessions["tok"] = 7L
        // Set on AppState only, not saved to SessionStore.
        AppState.session = Session(7, "tok")
        api.watchlists[7L] = CopyOnWriteArrayList(listOf(203L))
        // A seed that filters by country, with meta_key and meta_value both given as lists.
        val seed = QuerySeed("کره", QueryBase(mapOf("meta_key" to listOf("country"), "meta_value" to listOf("کره"))), null)
        val routes = mapOf(
            "watchlist" to Bundle().apply { putString("apiBase", api.apiBase) },
            "queryGrid" to Bundle().apply { putString("apiBase", api.apiBase); putString("seed", seed.toJsonString()) },
        )
        for ((route, params) in routes) {
            tv.start(Intent(tv.app, NativeScreenHostActivity::class.java).putExtra("route", route).putExtra("params", params))
            // The watchlist must show saved title 203, and the grid the country's title; the grid
            // is the last activity started.
            assertTrue(route, tv.waitFor { screen().contains(if (route == "watchlist") "Bosphorus" else "Seoul Kitchen") })
        }
        // The grid's poster, with no host callback, opens the title by its deep link.
        tv.press("DOWN")
        // DOWN from the chips lands on the poster.
        assertTrue(screen().contains("Seoul Kitchen [FOCUSED]"))
        tv.press("CENTER")
        // The new activity's intent carries title 202's content deep link.
        assertTrue(tv.waitFor { tv.activity?.intent?.dataString?.equals("filmkio://content/202") == true })
    }
}
