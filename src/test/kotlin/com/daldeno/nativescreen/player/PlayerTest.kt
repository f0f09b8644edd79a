/*
 * Plays titles end to end with media3 under Robolectric. It covers an episode chosen from the
 * title page and then switched within the same PlayerFragment, a subscriber's playback saved to
 * history, the refusal and trailer for a non-subscriber, and resuming from a saved history
 * position. Before each test, user 7 is signed in on both the stub and disk, and membership in
 * paidUsers decides whether full playback is allowed. Helpers locate the PlayerView by walking the
 * window's view tree and read the current media URI from its player.
 */
package com.daldeno.nativescreen.player

import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.nativescreen.purchase.PurchaseFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiStub
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class PlayerTest {
    private val tv = TvHost()
    private lateinit var api: ApiStub

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
        api = tv.startApi()
        api.sessions["tok"] = 7L
        SessionStore.save(tv.app, Session(7, "tok"))
    }

    @After fun close() = tv.close()

    /**
     * Returns the text of the first view marked focused in screenTexts, without its suffix, or
     * null if none is.
     */
    private fun focusedText() = tv.screenTexts().firstOrNull { it.endsWith("[FOCUSED]") }?.removeSuffix(" [FOCUSED]")

    private fun playerView(): PlayerView? {
        // Depth-first search of the view tree for the first PlayerView.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return tv.activity?.window?.decorView?.let(::find)
    }

    /**
     * With no media item, the nullable URI's toString gives the text null, which no endsWith check
     * matches.
     */
    private fun playing() = playerView()?.player?.currentMediaItem?.localConfiguration?.uri.toString()

    /** Robolectric's audio track takes the sound as fast as it comes, so a played file may have ended already. */
    private fun ready() = tv.waitFor { playerView()?.player?.playbackState.let { it == Player.STATE_READY || it == Player.STATE_ENDED } }

    private fun playerFragment() = (tv.activity as AppCompatActivity).supportFragmentManager.findFragmentByTag("player") as? PlayerFragment

    /** The title page of [postId], with [button] of its actions focused. */
    private fun openTitle(postId: Long, button: String) {
        // The title page is opened by its deep link, and its play button takes focus first. Up to
        // four LEFT presses move across the other actions to the wanted one.
        tv.launch(Uri.parse("filmkio://content/$postId"))
        assertTrue(tv.waitFor { "تماشا [FOCUSED]" in tv.screenTexts() })
        repeat(4) { if (focusedText() != button) tv.press("LEFT") }
        assertEquals(button, focusedText())
    }

    @Test fun anEpisodeOpensThePlayerOnItAndAnotherSwitchesThatPlayer() {
        api.paidUsers += 7L
        // History records season 1, part 1 as seen, so the episode list should open on part 2.
        api.history[7L] = CopyOnWriteArrayList(listOf(api.item(api.title(201)!!).put("objectID", 1).put("season", 1).put("part", 1)))
        openTitle(201, "قسمت‌ها")
        tv.press("CENTER")
        // The list opens on the episode after the last one seen, which is marked.
        assertTrue(tv.waitFor { tv.focused()?.contentDescription == "فصل اول قسمت 2" })
        tv.press("RIGHT")
        assertEquals("فصل اول قسمت 1 (دیده‌شده)", tv.focused()?.contentDescription)
        tv.press("LEFT")
        tv.press("CENTER")
        assertTrue(ready())
        val player = playerFragment()!!
        // Stub media files are named by title, season, episode and quality. This confirms season
        // 1, episode 2 at 720 is playing.
        assertTrue(playing().endsWith("/201-s1-e2-720.wav"))

        // The player's episode list; the second season's first episode plays in the same player.
        tv.press("DOWN")
        // DOWN reaches the controls' action row. Up to eight LEFT presses then find the episodes
        // button.
        repeat(8) { if (focusedText() != "قسمت‌ها") tv.press("LEFT") }
        tv.press("CENTER")
        // (Marked seen once the saved position reaches the list first.)
        assertTrue(tv.waitFor { tv.focused()?.contentDescription?.startsWith("فصل اول قسمت 2") == true })
        tv.press("UP")
        repeat(2) { if (focusedText() != "فصل دوم") tv.press("LEFT") }
        tv.press("CENTER")
        assertEquals("فصل دوم قسمت 1", tv.focused()?.contentDescription)
        tv.press("CENTER")
        assertTrue(tv.waitFor { playing().endsWith("/201-s2-e1-720.wav") })
        // Switching episodes must keep the same fragment rather than open a new player.
        assertSame(player, playerFragment())
        assertTrue(ready())
        // Leaving the first episode saved it into the history.
        assertTrue(tv.waitFor { api.history[7L].orEmpty().any { it.getInt("season") == 1 && it.getInt("part") == 2 } })
    }

    @Test fun aSubscriberPlaysTheTitleAndItsPositionIsSaved() {
        api.paidUsers += 7L
        openTitle(101, "تماشا")
        tv.press("CENTER")
        assertTrue(ready())
        // BACK hides the controls first (they show again when the file ends), then closes.
        repeat(4) { if (playerFragment() != null) tv.press("BACK").also { tv.pump(300) } }
        assertTrue(tv.waitFor { playerFragment() == null && "تماشا [FOCUSED]" in tv.screenTexts() })
        assertTrue(tv.waitFor { api.history[7L]?.firstOrNull()?.getLong("postID") == 101L })
        // The stub's file lasts 60 s, and the saved duration is in seconds.
        assertEquals(60, api.history[7L]!!.first().getInt("duration"))
    }

    @Test fun withoutASubscriptionTheTitleIsRefusedAndTheTrailerPlays() {
        openTitle(101, "تماشا")
        tv.press("CENTER")
        assertTrue(tv.waitFor { "خرید اشتراک [FOCUSED]" in tv.screenTexts() })
        assertTrue("برای تماشای این عنوان اشتراک فعال لازم است" in tv.screenTexts())
        // The refusal leaves the player empty, with no media item set.
        assertNull(playerView()!!.player!!.currentMediaItem)
        tv.press("BACK")

        assertTrue(tv.waitFor { "تماشا [FOCUSED]" in tv.screenTexts() })
        tv.press("LEFT")
        tv.press("CENTER")
        assertTrue(ready())
        assertTrue("تریلر بندر خاموش" in tv.screenTexts())
        repeat(4) { if (playerFragment() != null) tv.press("BACK").also { tv.pump(300) } }
        assertTrue(tv.waitFor { playerFragment() == null })
        // A trailer is not saved to history.
        assertTrue(api.history[7L].isNullOrEmpty())

        // The refusal's button leads to the plans.
        tv.press("RIGHT")
        tv.press("CENTER")
        assertTrue(tv.waitFor { "خرید اشتراک [FOCUSED]" in tv.screenTexts() })
        tv.press("CENTER")
        assertTrue(tv.waitFor { (tv.activity as AppCompatActivity).supportFragmentManager.fragments.any { it is PurchaseFragment && it.isVisible } })
    }

    @Test fun historyContinueGoesOnFromTheSavedPosition() {
        api.paidUsers += 7L
        api.history[7L] = CopyOnWriteArrayList(listOf(
            api.item(api.title(201)!!).put("objectID", 1).put("season", 2).put("part", 1).put("current_time", 30).put("duration", 60),
        ))
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.press("RIGHT")
        repeat(6) { if (tv.focused()?.contentDescription != "سابقه تماشا") tv.press("DOWN") }
        tv.press("CENTER")
        assertTrue(tv.waitFor { tv.focused()?.contentDescription?.startsWith("Northern Lights") == true })
        tv.press("CENTER")
        assertTrue(tv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The dialog's first action, continue; the dialog is its own window.
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        val now = SystemClock.uptimeMillis()
        dialog.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        dialog.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        // Where it stands from the start (it plays on at once): the main thread's tasks run one by one
        // until the player shows, so the listener is there before it prepares.
        val looper = shadowOf(Looper.getMainLooper())
        // When the looper is idle, the loop sleeps 5 ms of real time and advances the shadow clock
        // by 1 ms, so background work can post its result.
        while (playerView() == null) {
            if (!looper.isIdle) looper.runOneTask() else { Thread.sleep(5); looper.idleFor(Duration.ofMillis(1)) }
        }
        // Tracks the lowest position seen in any player event after the listener is attached.
        var lowest: Long? = null
        val player = playerView()!!.player!!
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                lowest = minOf(lowest ?: Long.MAX_VALUE, player.currentPosition)
            }
        })
        assertTrue(ready())
        assertTrue(playing().endsWith("/201-s2-e1-720.wav"))
        // The entry's current_time of 30 s is 30 000 ms. Any lower position would mean playback
        // began before the resume seek.
        assertTrue(lowest!! >= 30_000L)
    }
}
