/*
 * Exercises the account screen end to end against ApiStub. It covers password sign-in, empty-field
 * validation, QR easy login and its expiry, sign-out, and a stale session being dropped. Each test
 * reaches the screen through open(), which walks the side menu with D-pad presses. Input is
 * entered by focusing on-screen keys by their labels and pressing CENTER. Assertions check the UI
 * text, the stub's sessions, easyLogins and playSettings maps, and SessionStore on disk, so both
 * sides of each action are verified.
 */
package com.daldeno.nativescreen.account

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.Session
import com.daldeno.SessionStore
import com.daldeno.nativescreen.net.FkApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiStub
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class AccountScreenTest {
    private val tv = TvHost()
    private lateinit var api: ApiStub

    @Before fun reset() {
        api = tv.startApi()
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    /** Opens the account screen from the side menu. */
    private fun open(row: String = "ورود به حساب") {
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.press("RIGHT")
        // Makes at most eight DOWN presses and stops as soon as the row with that content
        // description has focus. CENTER then opens whatever is focused.
        repeat(8) { if (tv.focused()?.contentDescription != row) tv.press("DOWN") }
        tv.press("CENTER")
        tv.pump(200)
    }

    private fun menuRows() = tv.activity!!.findViewById<ViewGroup>(R.id.menu_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).contentDescription.toString() }
    }

    private fun view(label: String): View {
        val out = ArrayList<View>()
        tv.activity!!.window.decorView.findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // findViewsWithText also matches substrings and hidden views, so only a shown, focusable
        // view whose description or text equals the label exactly is taken. first throws if there
        // is none.
        return out.first { it.isShown && it.isFocusable && (it.contentDescription?.toString() == label || (it as? TextView)?.text?.toString() == label) }
    }

    private fun tap(label: String) { view(label).requestFocus(); tv.press("CENTER") }

    /**
     * Focused views appear in screenTexts with a focus suffix, which is stripped before comparing.
     */
    private fun shows(text: String) = tv.waitFor { tv.screenTexts().any { it.removeSuffix(" [FOCUSED]") == text } }

    private fun signIn(name: String, password: String) {
        // Each character is one key press. The next-step key leaves the name field before the
        // password is typed.
        name.forEach { tap(it.toString()) }
        tap("بعدی")
        password.forEach { tap(it.toString()) }
        tap("ورود")
    }

    @Test fun signInShowsTheUserSavesASettingAndLogsOut() {
        open()
        signIn("ali", "1234")
        assertTrue(shows("سلام، علی رضایی"))
        assertTrue(tv.waitFor { "حساب من" in menuRows() })
        val session = SessionStore.load(tv.app)!!
        assertEquals(7L, session.userId)
        // The stub must map the token the app saved to user 7, so both sides agree on the session.
        assertEquals(7L, api.sessions[session.sessionToken])
        assertTrue(shows("قسمت‌های تازه قسمت دوم فصل دوم شفق شمالی اضافه شد."))

        tap("1080p")
        assertTrue(tv.waitFor { api.playSettings[7L]?.optString("quality") == "1080" })

        tap("خروج از حساب")
        // Sign-out asks for confirmation in a dialog. Its confirm button is searched for by exact
        // text in the dialog's own window, not in the activity's view tree.
        ShadowDialog.getLatestDialog().window!!.decorView.let { d ->
            val out = ArrayList<View>(); d.findViewsWithText(out, "خروج", View.FIND_VIEWS_WITH_TEXT)
            out.first { (it as TextView).text == "خروج" }.performClick()
        }
        assertTrue(shows("برای اشتراک و تنظیمات تماشا وارد حساب خود شوید"))
        assertTrue(tv.waitFor { "ورود به حساب" in menuRows() })
        assertNull(SessionStore.load(tv.app))
        assertTrue(tv.waitFor { api.sessions.isEmpty() })
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        open()
        signIn("ali", "9999")
        assertTrue(shows("نام کاربری یا رمز عبور اشتباه است"))
        assertNull(SessionStore.load(tv.app))
    }

    @Test fun anEmptyFieldIsNamedAndNothingIsSent() {
        open()
        tap("بعدی")
        tap("ورود")
        assertTrue(shows("نام کاربری را وارد کنید"))
        signIn("ali", "")
        assertTrue(shows("رمز عبور را وارد کنید"))
        // Both empty fields must be caught before any request, so the stub never stores a session.
        assertTrue(api.sessions.isEmpty())
    }

    private fun easyCode(): String {
        open()
        tap("ورود آسان با QR")
        // The code is known only once the stub has stored it, and exactly one code must exist.
        assertTrue(tv.waitFor { api.easyLogins.isNotEmpty() })
        val code = api.easyLogins.keys().toList().single()
        assertTrue(shows(code))
        return code
    }

    @Test fun easyLoginSignsInOnceThePhoneConfirms() {
        val code = easyCode()
        tv.pump(2500)
        assertTrue(shows("در انتظار تأیید در گوشی…"))
        // Plays the phone's part by calling the stub's confirm endpoint directly with the shown
        // code and another user's credentials. The TV screen has to notice the confirmation on its
        // own.
        FkApiClient.signedRequest(api.apiBase, "/easyLoginConfirm", "POST", mapOf("code" to code), jsonBody = """{"username":"sara","password":"sara2026"}""")
        assertTrue(shows("سلام، سارا احمدی"))
        assertEquals(8L, SessionStore.load(tv.app)!!.userId)
    }

    @Test fun anExpiredEasyLoginCodeOffersANewOne() {
        val code = easyCode()
        // Setting the expiry time to zero on the stub makes the screen's next check report the
        // code as expired.
        api.easyLogins[code]!!.expiresAt = 0L
        assertTrue(shows("کد ورود منقضی شد؛ کد تازه بگیرید"))
        tap("دریافت کد تازه")
        assertTrue(tv.waitFor { api.easyLogins.keys().toList().any { it != code } })
    }

    @Test fun aSessionTheServerNoLongerKnowsSignsOut() {
        // The stub never stored this token, so the server refuses it. The screen must then clear
        // both the saved session and the in-memory one.
        SessionStore.save(tv.app, Session(7, "unknown-token"))
        open("حساب من")
        assertTrue(shows("نشست شما منقضی شده است؛ دوباره وارد شوید"))
        assertNull(SessionStore.load(tv.app))
        assertNull(AppState.session)
    }
}
