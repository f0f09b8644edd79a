/*
 * Tests the subscription purchase screen. For a signed-in user without a subscription, it checks
 * the plans and prices and the QR pay view for a chosen plan. It also covers the prompt for a
 * signed-out user, an expired session that signs out and updates the side menu, and PurchaseParser
 * on crafted JSON. A session is set up by registering a token for user 7 on the stub and saving it
 * on disk. Screens are reached through the side menu with D-pad presses.
 */
package com.daldeno.nativescreen.purchase

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.ApiStub
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class PurchaseScreenTest {
    private val tv = TvHost()
    private lateinit var api: ApiStub

    @Before fun reset() {
        api = tv.startApi()
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    /** Opens a menu row: RIGHT opens the side menu, DOWN goes to the row. */
    private fun menu(row: String) {
        tv.press("RIGHT")
        // Stops pressing once the row has focus, after at most eight presses.
        repeat(8) { if (tv.focused()?.contentDescription != row) tv.press("DOWN") }
        tv.press("CENTER")
    }

    private fun openPurchase() {
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        menu("خرید اشتراک")
    }

    private fun shows(text: String) = tv.waitFor { tv.screenTexts().any { it.removeSuffix(" [FOCUSED]") == text } }

    /**
     * Collects shown views depth-first. A hidden view cuts off its whole subtree, so views inside
     * hidden screens are left out.
     */
    private fun shown(root: View = tv.activity!!.window.decorView): List<View> =
        if (!root.isShown) emptyList() else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    private fun signIn(token: String) {
        api.sessions[token] = 7L
        SessionStore.save(tv.app, Session(7, token))
    }

    @Test fun plansShowAndAChosenOneShowsItsPayQrWhileTheUserStaysUnsubscribed() {
        signIn("buyer")
        openPurchase()
        assertTrue(shows("اشتراک فعالی ندارید"))
        assertTrue(listOf("یک ماهه", "سه ماهه", "شش ماهه", "یک ساله", "219,000 تومان", "269,000 تومان").all(::shows))
        // The first plan takes focus when the screen opens, and LEFT then moves to the second
        // plan.
        assertEquals("یک ماهه", tv.focused()?.contentDescription)

        tv.press("LEFT")
        tv.press("CENTER")
        assertTrue(shows("پرداخت اشتراک سه ماهه"))
        // The QR code is shown as a bitmap in a visible ImageView.
        assertTrue(shown().any { it is ImageView && it.drawable is BitmapDrawable })

        tv.press("BACK")
        // BACK closes the QR view, and focus returns to the chosen plan.
        assertTrue(tv.waitFor { tv.focused()?.contentDescription == "سه ماهه" })
        // Left with its QR open, the hidden purchase screen leaves BACK to the one shown, which closes the app.
        tv.press("CENTER")
        assertTrue(shows("پرداخت اشتراک سه ماهه"))
        tv.press("RIGHT")
        menu("حساب من")
        assertTrue(shows("بدون اشتراک فعال"))
        val activity = tv.activity!!
        tv.press("BACK")
        // The finishing activity shows that BACK went to the account screen, not to the hidden
        // purchase screen's open QR view.
        assertTrue(activity.isFinishing)
    }

    @Test fun signedOutItOffersTheAccountScreen() {
        openPurchase()
        assertTrue(shows("برای خرید اشتراک ابتدا وارد حساب خود شوید"))
        assertTrue(tv.waitFor { (tv.focused() as? TextView)?.text == "ورود به حساب" })
        tv.press("CENTER")
        assertTrue(shows("برای اشتراک و تنظیمات تماشا وارد حساب خود شوید"))
    }

    @Test fun anExpiredSessionSignsOutAndUpdatesTheMenu() {
        // The session is saved on disk only. The stub has no such token, so the request is
        // refused.
        SessionStore.save(tv.app, Session(7, "expired"))
        openPurchase()
        assertTrue(shows("نشست شما منقضی شده است؛ دوباره وارد شوید"))
        assertNull(SessionStore.load(tv.app))
        val rows = tv.activity!!.findViewById<ViewGroup>(R.id.menu_list)
        // Once the session is cleared, the menu is rebuilt with the sign-in row again.
        assertTrue(tv.waitFor { (0 until rows.childCount).any { rows.getChildAt(it).contentDescription == "ورود به حساب" } })
    }

    @Test fun parserReadsNumbersGivenAsTextAndDropsPlansWithoutAnId() {
        val parsed = PurchaseParser.parse(
            """{"subscriptions": [{"ID": "3", "id": 9, "name": "a", "duration": "30", "price": "1000", "discountPrice": 800},
               {"id": 0, "name": "x"}, {"name": "y"}, "z", {"id": "5", "price": 2.9, "DiscountPrice": "x"}],
               "payurl": "u", "days": "abc", "topmessage": "  "}"""
        )!!
        // The first plan's id comes from ID (3) rather than id (9), and its numbers given as text
        // are parsed. Plans with id 0, with no id, or that are not objects are dropped. The last
        // plan gets an empty name, a price of 2.9 cut to 2, and a discount of 0.
        assertEquals(listOf(SubscriptionPlan(3, "a", 30, 1000, 800), SubscriptionPlan(5, "", 0, 2, 0)), parsed.plans)
        assertEquals("u", parsed.payUrl)
        // The non-numeric days value and the blank topmessage both become null.
        assertNull(parsed.days)
        assertNull(parsed.topMessage)
        // A top-level array and broken JSON both yield null.
        assertNull(PurchaseParser.parse("[]"))
        assertNull(PurchaseParser.parse("{"))
    }
}
