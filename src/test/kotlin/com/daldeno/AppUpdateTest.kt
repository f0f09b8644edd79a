/*
 * Drives the app's update offer on a Robolectric TV host: each test fills the stub API's update
 * record, launches, and checks the overlay MainActivity shows. launchWithOffer does the shared
 * setup and returns only once update_overlay is shown, so a test that calls it starts with the
 * offer on screen. The tests cover downloading the package and handing it to an installer intent,
 * skipping with BACK unless min_supported blocks it, and no overlay when the update record is left
 * as startApi made it.
 */
package com.daldeno

import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.updatePackage
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class AppUpdateTest {
    private val tv = TvHost()

    /**
     * Clears AppState's API address, home data and session before each test, so nothing from an
     * earlier launch carries into the next one.
     */
    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    /**
     * The update record is filled before launch, so it is already there when the app first checks
     * for an offer; minSupported defaults to 0.
     */
    private fun launchWithOffer(versionCode: Int, minSupported: Int = 0): MainActivity {
        tv.startApi().update.put("version_code", versionCode).put("version_name", "3.1")
            .put("changelog", "رفع اشکال پخش").put("min_supported", minSupported)
        tv.launch()
        assertTrue(tv.waitFor { (tv.activity as? MainActivity)?.findViewById<View>(R.id.update_overlay)?.isShown == true })
        return tv.activity as MainActivity
    }

    @Test fun newerVersionDownloadsCheckedAndOpensTheInstaller() {
        val main = launchWithOffer(30100)
        assertEquals("نسخه 3.1 آماده نصب است.", main.findViewById<TextView>(R.id.update_desc).text.toString())
        assertTrue("رفع اشکال پخش" in tv.screenTexts())
        // The first argument is only the failure message, describing whichever view holds focus;
        // the install button must hold focus so CENTER presses it.
        assertEquals(tv.describe(tv.focused()), R.id.update_button, tv.focused()?.id)
        tv.press("CENTER")
        // The download finishes after the press returns, so the test waits for the ACTION_VIEW
        // intent to appear in tv.external.
        assertTrue(tv.waitFor { tv.external.any { it.action == Intent.ACTION_VIEW } })
        val install = tv.external.single { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.daldeno.fileprovider", install.data!!.authority)
        // The saved file must match the stub's package byte for byte, so a cut-short or altered
        // download fails here.
        assertArrayEquals(tv.api.updatePackage(), File(main.cacheDir, "updates/update.apk").readBytes())
        assertEquals("100٪ دریافت شد", main.findViewById<TextView>(R.id.update_progress_text).text.toString())
    }

    @Test fun skipClosesTheOfferUnlessTheVersionIsNoLongerSupported() {
        var main = launchWithOffer(30100)
        tv.press("BACK")
        assertEquals(View.GONE, main.findViewById<View>(R.id.update_overlay).visibility)
        assertTrue(!main.isFinishing)
        // Closes the first launch so the second one starts fresh with its own update record.
        tv.close()

        // With min_supported set, the skip button is hidden and BACK leaves the overlay on screen.
        main = launchWithOffer(30100, minSupported = 30050)
        assertEquals(View.GONE, main.findViewById<View>(R.id.update_skip).visibility)
        tv.press("BACK")
        assertTrue(main.findViewById<View>(R.id.update_overlay).isShown)
    }

    @Test fun sameVersionOffersNothing() {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        // Keeps pumping after focus lands, so an offer that arrives late would still have time to
        // show before the overlay is checked.
        tv.pump(500)
        assertEquals(View.GONE, tv.activity!!.findViewById<View>(R.id.update_overlay).visibility)
    }
}
