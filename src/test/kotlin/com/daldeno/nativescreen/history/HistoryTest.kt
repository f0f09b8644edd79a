/*
 * Covers the watch-history screen in two settings: inside MainActivity's side menu, and in
 * NativeScreenHostActivity opened directly with a history route and an apiBase parameter. The
 * response parser is also tested on its own. The UI tests seed the stub with a session for user 7
 * and two history entries, then work the cards and their action dialog with D-pad presses. They
 * check that removal reaches the stub's list, that continue in the host falls back to a deep link,
 * and that a missing or refused session shows the login prompt.
 */
package com.daldeno.nativescreen.history

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.nativescreen.NativeScreenHostActivity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiStub
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class HistoryTest {
    private val tv = TvHost()
    private lateinit var api: ApiStub

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
        api = tv.startApi()
    }

    @After fun close() = tv.close()

    /** User 7 signed in, with an episode half seen and a film a quarter seen. */
    private fun signInWithHistory() {
        // Registers the token on the stub and saves the same session on disk, so the screen starts
        // signed in and its requests are accepted.
        api.sessions["tok"] = 7L
        SessionStore.save(tv.app, Session(7, "tok"))
        // Entry 1 is season 2, part 1 of title 201 at 600 of 1200, which is 50%. Entry 2 is title
        // 104 as a film (season and part 0) at 300 of 1200, which is 25%.
        api.history[7L] = CopyOnWriteArrayList(listOf(
            api.item(api.title(201)!!).put("objectID", 1).put("season", 2).put("part", 1).put("current_time", 600).put("duration", 1200),
            api.item(api.title(104)!!).put("objectID", 2).put("season", 0).put("part", 0).put("current_time", 300).put("duration", 1200),
        ))
    }

    /**
     * AppState.apiBase stays null after reset, so the host can only learn the API base from this
     * params bundle.
     */
    private fun openHistoryHost() = tv.start(
        Intent(tv.app, NativeScreenHostActivity::class.java).putExtra("route", "history")
            .putExtra("params", Bundle().apply { putString("apiBase", api.apiBase) })
    )

    private fun focusedCard() = tv.focused()?.contentDescription?.toString()

    @Test fun historyListsWithProgressAndRemoveDeletesTheEntry() {
        signInWithHistory()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.press("RIGHT")
        repeat(6) { if (tv.focused()?.contentDescription != "سابقه تماشا") tv.press("DOWN") }
        tv.press("CENTER")
        // The card description joins the title, season, episode and watched percent. 600 of 1200
        // gives 50.
        assertTrue(tv.waitFor { focusedCard() == "Northern Lights، فصل 2، قسمت 1، 50٪ تماشا شده" })
        // The first card begins beside the collapsed side menu, not under it.
        val card = IntArray(2).also { tv.focused()!!.getLocationOnScreen(it) }[0] + tv.focused()!!.width
        val menu = IntArray(2).also { tv.activity!!.findViewById<View>(R.id.menu_container).getLocationOnScreen(it) }[0]
        // The card's right edge, its screen x plus its width, must not pass the menu container's
        // left edge.
        assertTrue("$card > $menu", card <= menu)
        assertTrue("25٪ تماشا شده" in tv.screenTexts())

        tv.press("CENTER")
        assertTrue(tv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // In the action dialog, DOWN moves from the first action to the remove action.
        tv.press("DOWN")
        assertEquals("حذف از لیست تماشا", (ShadowDialog.getLatestDialog().currentFocus as TextView).text)
        tv.press("CENTER")
        assertTrue(tv.waitFor { ShadowToast.getTextOfLatestToast() == "از سابقه تماشا حذف شد" })
        // Only the film's entry, objectID 2, is left on the stub.
        assertEquals(listOf(2L), api.history[7L]!!.map { it.getLong("objectID") })
        assertTrue(tv.waitFor { focusedCard() == "The Last Orbit، 25٪ تماشا شده" })
        assertTrue("Northern Lights" !in tv.screenTexts())
    }

    @Test fun theHostRemovesThroughItsOwnBaseAndContinueOpensTheTitle() {
        signInWithHistory()
        openHistoryHost()
        assertTrue(tv.waitFor { focusedCard()?.startsWith("Northern Lights") == true })
        tv.press("CENTER")
        assertTrue(tv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        tv.press("DOWN")
        tv.press("CENTER")
        // Removal has to reach the stub through the base passed in the bundle, and focus then
        // moves to the card that remains.
        assertTrue(tv.waitFor { api.history[7L]!!.size == 1 && focusedCard()?.startsWith("The Last Orbit") == true })

        tv.press("CENTER")
        assertTrue(tv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        tv.press("CENTER")
        // Without a player to hand it to, the host opens the title by its deep link.
        assertTrue(tv.waitFor { tv.activity?.intent?.dataString == "filmkio://content/104" })
    }

    @Test fun signedOutOrRefusedShowsTheLoginPrompt() {
        openHistoryHost()
        assertTrue(tv.waitFor { (tv.focused() as? TextView)?.text == "ورود به حساب" })
        assertTrue("برای مشاهده سابقهٔ تماشا، ابتدا وارد حساب شوید." in tv.screenTexts())
        // Closed so the second half can relaunch the host against a fresh stub.
        tv.close()

        // A saved session the server no longer knows: 401.
        api = tv.startApi()
        // The session is set only in memory, with a token the new stub does not know. The screen
        // must take this session and answer the refusal with the login prompt.
        AppState.session = Session(7, "expired")
        openHistoryHost()
        assertTrue(tv.waitFor { (tv.focused() as? TextView)?.text == "ورود به حساب" })
    }

    @Test fun parserReadsEachFieldFromItsAlternativesAndSkipsOddEntries() {
        val items = HistoryResponseParser.parseItems(
            """{"0": {"ID": "9", "post_id": 5, "PlayerTitle": "الف", "poster": "p.png", "postType": "series", "Season": "2", "episode": 3, "width": 150},
               "1": {"postID": 6, "thumb": "t.png", "current_time": 30, "duration": 120},
               "2": {"postID": 7, "thumb": "t.png", "current_time": 30, "duration": 0, "progress": "x"},
               "3": {"postID": 8, "title": "بی‌تصویر"}, "4": {"objectID": 3, "thumb": "t.png"}}"""
        )
        // Entry 0 takes its id from ID and its post id from post_id, and its width of 150 ends up
        // as progress 100. Entry 1 has no ID, so its id equals its post id; 30 of 120 gives 25%.
        // Entry 2 has duration 0 and a non-numeric progress, so its progress is 0. Entries 1 and 2
        // have no title and get the fallback title. Entry 3 has no thumbnail and entry 4 has no
        // post id, so both are dropped. Sorting is needed because the input is a keyed object.
        assertEquals(
            listOf(
                HistoryItem(9, 5, "الف", "p.png", 100, "series", 2, 3),
                HistoryItem(6, 6, "بدون عنوان", "t.png", 25, null, 0, 0),
                HistoryItem(7, 7, "بدون عنوان", "t.png", 0, null, 0, 0),
            ),
            items.sortedBy { it.postId }
        )
        // Text that is not JSON yields an empty list, not an exception.
        assertEquals(emptyList<HistoryItem>(), HistoryResponseParser.parseItems("oops"))
    }
}
