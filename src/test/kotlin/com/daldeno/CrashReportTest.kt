/*
 * Checks that CrashReporter keeps a crash for the next launch. A thread throws, and the installed
 * handler saves a report and passes the throwable on to the default handler it replaced. A later
 * launch posts the report to the stub API's bug reports and clears the stored copy. The test first
 * sets its own default handler, so the thrown exception lands in handedOn instead of reaching the
 * runner.
 */
package com.daldeno

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class CrashReportTest {
    private val tv = TvHost()

    @After fun close() = tv.close()

    @Test fun savedCrashIsSentAtTheNextStartAndCleared() {
        // The crash: the app's handler saves the report, then hands on to the handler it replaced.
        val replaced = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        // Sets CrashReporter's private installed flag to false through reflection before install,
        // so this test always starts from the uninstalled state.
        val field = CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }
        field.setBoolean(CrashReporter, false)
        CrashReporter.install(tv.app)
        val crash = Thread { throw IllegalStateException("boom at http://10.0.0.1/x") }
        crash.start()
        crash.join()
        // Puts the runner's own handler back once the crash thread has joined.
        Thread.setDefaultUncaughtExceptionHandler(replaced)
        assertTrue(handedOn is IllegalStateException)

        val api = tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { api.bugReports.isNotEmpty() })
        val report = api.bugReports.single()
        assertEquals("java.lang.IllegalStateException", report.getString("exception"))
        // The message is sent with its URL replaced by <url>.
        assertEquals("boom at <url>", report.getString("message"))
        assertTrue(tv.waitFor {
            tv.app.getSharedPreferences("filmkio_crash_reporter", Context.MODE_PRIVATE).getString("pending_report_json", null) == null
        })
    }
}
