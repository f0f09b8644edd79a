/*
 * Tests the title detail screen on the TV host, both inside the app and as a bare SingleScreenView
 * set into a plain AppCompatActivity. Inside the app it is reached by a deep link or from home.
 * The open helper passes recording lambdas for every navigation callback, so a test can assert
 * which screen would open, with which ids, without leaving the page. Tests sign in by saving a
 * Session to SessionStore and mapping its token on the stub API, or stay signed out. Assertions
 * read on-screen texts, where the focused view's text carries a [FOCUSED] suffix.
 */
package com.daldeno.nativescreen.single

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import com.daldeno.AppState
import com.daldeno.Session
import com.daldeno.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class SingleScreenTest {
    private val tv = TvHost()
    /**
     * Holds each callback from open as a short string, such as "episodes 201 ...", in call order.
     */
    private val opened = ArrayList<String>()

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    private fun open(postId: Long) {
        // The view takes no base URL, so the stub's base goes into AppState first.
        AppState.apiBase = tv.startApi().apiBase
        val host = tv.start(Intent().setClassName(tv.app, AppCompatActivity::class.java.name))
        // Callbacks in constructor order are single, actor, director, meta, episodes and player,
        // with unused arguments ignored as _.
        host.setContentView(SingleScreenView(host, postId, null, { opened += "single $it" }, { opened += "actor $it" },
            { opened += "director $it" }, { k, v, _ -> opened += "meta $k $v" }, { id, _, p, _ -> opened += "episodes $id $p" },
            { mode, id, _, _, s, p, url, _ -> opened += "player $mode $id $s $p $url" }))
        assertTrue(tv.waitFor { tv.focused() != null })
    }

    @Test fun titlePageShowsTheTitleAndItsWatchlistToggleReachesTheServer() {
        val api = tv.startApi()
        // The token maps to user 7 on the stub, and the same session is saved locally, so the app
        // starts signed in.
        api.sessions["tok"] = 7L
        SessionStore.save(tv.app, Session(7, "tok"))
        // Opens title 101 directly by its deep link.
        tv.launch(Uri.parse("filmkio://content/101"))
        // Play takes focus once the page has loaded.
        assertTrue(tv.waitFor { "تماشا [FOCUSED]" in tv.screenTexts() })
        assertTrue(tv.screenTexts().containsAll(listOf("بندر خاموش", "Silent Harbor", "2024  •  118 دقیقه",
            "IMDb 7.6 (152000 رأی)  •  رضایت 87٪ از 16 رأی", "درام", "جنایی", "آمریکا", "Sarah Polley", "کارگردان", "Emma Stone",
            "کارآگاهی بازنشسته برای یافتن دختری گمشده به بندری کوچک بازمی‌گردد.", "فیلم خیلی خوبی بود.", "پایانش غافلگیرکننده بود.")))
        // Two LEFT presses from play reach the watchlist toggle.
        tv.press("LEFT"); tv.press("LEFT"); tv.press("CENTER")
        assertTrue(tv.waitFor { "در لیست تماشا [FOCUSED]" in tv.screenTexts() })
        // The stub recorded the add for user 7.
        assertEquals(listOf(101L), api.watchlists[7L])

        // Down to the cast row; an actor there opens the grid of the titles they play in.
        repeat(4) { if ("بازیگر [FOCUSED]" !in tv.screenTexts()) tv.press("DOWN") }
        // The focused cast card's name, without the focus marker.
        val actor = tv.screenTexts().first { it.endsWith("[FOCUSED]") }.removeSuffix(" [FOCUSED]")
        // Expected titles are every stub title whose stars field contains that name.
        val theirs = api.titles.filter { actor in it.getString("stars") }
        tv.press("CENTER")
        // The grid's cards (each with its IMDb badge): one for each of their titles and no other.
        assertTrue(tv.waitFor {
            // The grid must show exactly those titles, newest added first, compared through their
            // IMDb badges.
            tv.screenTexts().filter { it.startsWith("IMDb  ") } == theirs.sortedByDescending { it.getString("added") }.map { "IMDb  " + it.getString("imdb_rate") }
        })
        tv.press("BACK")
        assertTrue(tv.waitFor { "$actor [FOCUSED]" in tv.screenTexts() })

        // Back leads (up the page, then) home; the watchlist in the menu now holds the title.
        repeat(2) { if ("بندر خاموش" in tv.screenTexts()) tv.press("BACK").also { tv.pump(500) } }
        assertTrue(tv.waitFor { "بندر خاموش" !in tv.screenTexts() })
        tv.press("RIGHT")
        // Up to six DOWN presses until the watchlist menu item is focused.
        repeat(6) { if (tv.focused()?.contentDescription != "لیست تماشا") tv.press("DOWN") }
        tv.press("CENTER")
        assertTrue(tv.waitFor { "Silent Harbor [FOCUSED]" in tv.screenTexts() })
    }

    @Test fun backFromAScreenOverAScrolledTitlePageReturnsToIt() {
        tv.startApi()
        tv.launch()
        // Home first focuses this title.
        assertTrue(tv.waitFor { "Spirit Academy [FOCUSED]" in tv.screenTexts() })
        tv.press("CENTER")
        assertTrue(tv.waitFor { "تماشا [FOCUSED]" in tv.screenTexts() })
        // Down the page and up again: focus is back on play with the page still a little scrolled.
        for (key in listOf("DOWN", "DOWN", "DOWN", "UP", "UP", "UP")) tv.press(key).also { tv.pump(800) }
        // Signed out, play opens the subscription prompt instead of the player.
        tv.press("CENTER")
        val prompt = "برای تماشای این عنوان اشتراک فعال لازم است"
        assertTrue(tv.waitFor { prompt in tv.screenTexts() })
        tv.press("BACK")
        // The prompt closes and focus is back on play.
        assertTrue(tv.waitFor { prompt !in tv.screenTexts() && "تماشا [FOCUSED]" in tv.screenTexts() })
    }

    @Test fun signedOutTogglesAskToSignInAndChangeNothing() {
        // No session is set, so the screen is signed out.
        open(101)
        tv.press("LEFT"); tv.press("LEFT")
        tv.press("CENTER")
        // The watchlist toggle only shows a sign-in toast.
        assertEquals("برای افزودن به لیست تماشا ابتدا وارد حساب شوید", ShadowToast.getTextOfLatestToast())
        // One more LEFT reaches the vote button.
        tv.press("LEFT")
        tv.press("CENTER")
        assertEquals("برای ثبت رأی ابتدا وارد حساب شوید", ShadowToast.getTextOfLatestToast())
        // Neither toggle reached the server.
        assertTrue(tv.api.watchlists.isEmpty() && tv.api.votes.isEmpty())
        // The labels are unchanged: the toggle still offers adding, and the vote count stays 14.
        assertTrue(tv.screenTexts().containsAll(listOf("افزودن به لیست تماشا", "14 [FOCUSED]")))
    }

    @Test fun signedInTogglesChangeTheServer() {
        // The session is saved after the view is built, so the toggles must read it when pressed.
        open(201)
        tv.api.sessions["tok"] = 7L
        SessionStore.save(tv.app, Session(7, "tok"))
        // On this title, three LEFT presses reach the watchlist toggle, against two on title 101.
        repeat(3) { tv.press("LEFT") }
        tv.press("CENTER")
        assertTrue(tv.waitFor { tv.screenTexts().contains("در لیست تماشا [FOCUSED]") })
        assertEquals(listOf(201L), tv.api.watchlists[7L])
        tv.press("LEFT")
        tv.press("CENTER")
        // The vote button now shows 53.
        assertTrue(tv.waitFor { tv.screenTexts().contains("53 [FOCUSED]") })
        // RIGHT steps back along the row, and each CENTER fires one callback: the three recorded
        // below, in order.
        tv.press("RIGHT"); tv.press("RIGHT"); tv.press("CENTER")
        tv.press("RIGHT"); tv.press("CENTER")
        tv.press("RIGHT"); tv.press("CENTER")
        // Episodes get the title's seasons array, the trailer plays the stub's media URL, and
        // online play passes a null URL; both player calls pass -1 for season and episode.
        assertEquals(listOf("episodes 201 " + tv.api.title(201)!!.getJSONArray("seasons"), "player trailer 201 -1 -1 ${tv.api.root}/media/trailer-201.wav",
            "player online 201 -1 -1 null"), opened)
    }
}
