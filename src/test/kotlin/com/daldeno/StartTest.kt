/*
 * Drives the splash screen through its three start paths: the API is reachable, the server is down
 * but home data is saved from an earlier run, and neither is available. In the last case the retry
 * button must recover once the API starts. Before each test the three shared AppState fields are
 * cleared, so no run inherits another's base URL, home JSON or session. TvHost is closed after
 * each test.
 */
package com.daldeno

import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class StartTest {
    private val tv = TvHost()

    /**
     * Also called in the middle of the saved-data test, so it must clear only in-memory state.
     * Home data persisted by the first launch has to survive it.
     */
    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    private fun splashText(splash: SplashActivity, id: Int) = splash.findViewById<TextView>(id).text.toString()

    @Test fun splashBootstrapsAndOpensMain() {
        val api = tv.startApi()
        val splash = tv.launch() as SplashActivity
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        assertEquals(api.apiBase, AppState.apiBase)
        assertTrue(AppState.homeJson!!.contains("home_widgets"))
        assertEquals("بارگذاری صفحه اصلی", splashText(splash, R.id.stage_text))
    }

    @Test fun savedHomeDataIsUsedWhenTheServerIsDown() {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        val saved = AppState.homeJson
        // After close the test treats the server as down. Together with the in-memory reset, this
        // means the relaunch can reach MainActivity only by reading the home data saved by the
        // first launch.
        tv.close()
        reset()

        val splash = tv.launch() as SplashActivity
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        assertEquals(saved, AppState.homeJson)
        assertEquals("ورود با داده ذخیره‌شده", splashText(splash, R.id.stage_text))
    }

    @Test fun withNeitherServerNorSavedDataRetryWorksOnceTheServerIsBack() {
        val splash = tv.launch() as SplashActivity
        val retry = splash.findViewById<Button>(R.id.retry_btn)
        assertTrue(tv.waitFor { retry.isShown })
        assertEquals("اتصال به سرور برقرار نشد", splashText(splash, R.id.error_text))
        assertNull(AppState.homeJson)

        tv.startApi()
        // The first D-pad press lands on the retry button (the logo never takes focus).
        tv.press("DOWN")
        assertEquals(R.id.retry_btn, tv.focused()?.id)
        tv.press("CENTER")
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        assertTrue(AppState.homeJson!!.contains("home_widgets"))
    }
}
