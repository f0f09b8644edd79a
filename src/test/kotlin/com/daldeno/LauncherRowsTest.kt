/*
 * Tests the launcher integration: the app's channel of preview programs, its watch-next rows, the
 * background refresh job and the row sync rule. The first test launches the app and checks the
 * channel, its six programs, five watch-next rows and the request to make the channel browsable.
 * It then makes one title newer and runs LauncherRefreshJob by hand. The other tests check which
 * jobs the boot broadcast schedules, and LauncherProgramSync.sync on its own with stub callbacks.
 */
package com.daldeno

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.media.tv.TvContract
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class LauncherRowsTest {
    private val tv = TvHost()
    /**
     * These are getters, not stored values, so each read sees the table after the latest writes;
     * getValue throws if the table was never created.
     */
    private val channels get() = tv.launcher.tables.getValue("channel")
    private val programs get() = tv.launcher.tables.getValue("preview_program")
    private val watchNext get() = tv.launcher.tables.getValue("watch_next_program")

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    @Test fun startSyncsTheLatestSeriesAndTheJobKeepsThemInStep() {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { watchNext.size == 5 })
        val channel = channels.values.single()
        assertEquals("آخرین آپدیت سریال‌ها", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
        // The six series, newest first, each opening its title.
        assertEquals(listOf("201", "202", "203", "204", "205", "206"), programs.values.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_CONTENT_ID) })
        assertEquals("filmkio://content/201", programs.values.first().getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI))
        assertEquals("فصل 2 • قسمت 2", programs.values.first().getAsString(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION))
        // The channel's stored logo must not be empty.
        assertTrue(tv.launcher.logo(channel.getAsLong("_id")).length() > 0)
        // The channel is not browsable yet, so the app asks for it.
        assertTrue(tv.waitFor { tv.external.isNotEmpty() })
        // single throws unless exactly one external intent has this action.
        val ask = tv.external.single { it.action == TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE }
        assertEquals(channel.getAsLong("_id"), ask.getLongExtra(TvContract.EXTRA_CHANNEL_ID, -1))

        // A newer series in the home data: the job brings the rows in step, dropping none it still shows.
        tv.api.title(206)!!.put("added", "2026-12-17")
        val job = Robolectric.buildService(LauncherRefreshJob::class.java).create().get()
        // JobParameters has no public constructor, so the test takes its longest declared one and
        // fills int parameters with 7402, booleans with false and every other parameter with null.
        val ctor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.apply { isAccessible = true }
        val params = ctor.newInstance(*ctor.parameterTypes.map { if (it == Int::class.javaPrimitiveType) 7402 else if (it == Boolean::class.javaPrimitiveType) false else null }.toTypedArray()) as JobParameters
        // Returning true means the job's work goes on after onStartJob returns, so the test then
        // waits for the shadow to report it finished.
        assertTrue(job.onStartJob(params))
        assertTrue(tv.waitFor { shadowOf(job).isJobFinished })
        // No reschedule request means the refresh ended without failure.
        assertFalse(shadowOf(job).isRescheduleNeeded)
        // Program and watch-next counts stay at six and five, so existing rows were replaced
        // rather than added to, and 206 now has the latest engagement time.
        assertEquals(6, programs.size)
        assertEquals("206", watchNext.values.maxBy { it.getAsLong(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS) }.getAsString(TvContract.WatchNextPrograms.COLUMN_CONTENT_ID))
        assertEquals(5, watchNext.size)
    }

    @Test fun bootSchedulesTheRefreshOnceSoonAndPeriodically() {
        val jobs = tv.app.getSystemService(JobScheduler::class.java)
        jobs.cancelAll()
        tv.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        tv.pump(100)
        // Boot must leave exactly the jobs 7402 and 7403 pending; only 7402 is checked to be
        // periodic.
        assertEquals(setOf(7402, 7403), jobs.allPendingJobs.map { it.id }.toSet())
        assertTrue(jobs.getPendingJob(7402)!!.isPeriodic)
    }

    @Test fun syncPrunesOnlyAfterEveryWriteSucceeded() {
        val existing = listOf(LauncherProgramSync.Row(1, "a"), LauncherProgramSync.Row(2, "b"))
        val deleted = ArrayList<Long>()
        // "a" is updated in place, "c" is new; "b" is no longer wanted.
        var created = LauncherProgramSync.sync(existing, listOf("a", "c", "a"), true, { id, key -> id ?: if (key == "c") 3 else null }, { deleted += it })
        assertEquals(2, created)
        assertEquals(listOf(2L), deleted)
        // A write that fails keeps every old row.
        deleted.clear()
        // The writer returns null for "c", which has no row, so the call returns 1 and deletes
        // nothing, keeping "b".
        created = LauncherProgramSync.sync(existing, listOf("a", "c"), true, { id, _ -> id }, { deleted += it })
        assertEquals(1, created)
        assertEquals(emptyList<Long>(), deleted)
        // Nothing wanted: nothing touched.
        assertEquals(0, LauncherProgramSync.sync(existing, emptyList(), true, { _, _ -> 9 }, { deleted += it }))
        assertEquals(emptyList<Long>(), deleted)
    }
}
