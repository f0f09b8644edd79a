/*
 * Checks each player policy directly against worked numbers, with no activity or player involved.
 * Sources are built with SourceItem from just a quality and a dubbed flag.
 */
package com.daldeno.nativescreen.player

import com.daldeno.nativescreen.player.PlayerScreenView.SourceItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the player rests on: source choice and order, recovery, pending seeks and the subtitle inset. */
class PlayerPoliciesTest {
    private fun source(quality: Int?, dubbed: Boolean = false) = SourceItem("q$quality$dubbed", quality, dubbed)

    /**
     * The comparator expects IndexedValue items, so sources are paired with their positions. The
     * first element after sorting is the pick.
     */
    private fun best(wanted: Int, vararg qualities: Int?) = qualities.map { source(it) }.withIndex()
        .sortedWith(PickBestQualityThenByComparator(PickBestQualityComparator(wanted), wanted)).first().value.qualityNum

    @Test fun theNearestQualityWinsAndATieGoesToTheLowerOne() {
        // 720 is 240 away from both 1080 and 480, and the tie goes to 480. null counts as 0, which
        // is 720 away.
        assertEquals(480, best(720, 1080, 480, null))
        // 1080 and 360 are both 360 away from 720, and the lower one wins again.
        assertEquals(360, best(720, 1080, 360))
        // An unknown quality counts as 0: far from a high wanted one.
        assertEquals(1080, best(720, null, 1080))
    }

    @Test fun theMenuListsOriginalSoundFirstThenHigherQualities() {
        val list = listOf(source(720, true), source(480), source(null), source(1080, true), source(1080))
        val sorted = list.sortedWith(MenuQualityDescendingComparator(MenuDubbedComparator()))
        // Undubbed sources come first. Within each group quality runs from high to low, with the
        // unknown quality after the known ones.
        assertEquals(listOf(1080 to false, 480 to false, null to false, 1080 to true, 720 to true), sorted.map { it.qualityNum to it.isDubbed })
    }

    @Test fun onlyIoErrorsAreRetriedAfterGrowingDelays() {
        assertTrue(PlayerRecoveryPolicy.isRetryablePlaybackError(2004))
        assertFalse(PlayerRecoveryPolicy.isRetryablePlaybackError(3001))
        assertFalse(PlayerRecoveryPolicy.isRetryablePlaybackError(1999))
        // Attempts 0 and 1 wait 1.5 s, attempt 2 waits 3.5 s and attempt 3 waits 7 s. Attempts 4
        // and 9 both wait 12 s.
        assertEquals(listOf(1_500L, 1_500L, 3_500L, 7_000L, 12_000L, 12_000L), listOf(0, 1, 2, 3, 4, 9).map(PlayerRecoveryPolicy::retryDelayMs))
        // The extension is read case-insensitively after the query and fragment are dropped. Only
        // the last extension counts, as the vtt case shows.
        assertEquals("application/x-subrip", PlayerRecoveryPolicy.subtitleMimeType("http://h/subs.SRT?x=1#t"))
        assertEquals("text/x-ssa", PlayerRecoveryPolicy.subtitleMimeType("a.ass"))
        assertEquals("application/ttml+xml", PlayerRecoveryPolicy.subtitleMimeType("a.xml"))
        assertEquals("text/vtt", PlayerRecoveryPolicy.subtitleMimeType("a.srt.vtt"))
    }

    @Test fun seeksAddUpFromThePendingTargetWithinTheDuration() {
        val seek = PendingPlayerSeek()
        // 5 s plus 10 s gives 15 s.
        assertEquals(15_000L, seek.add(5_000, 10_000, 60_000))
        // The player still reports 5 s; the next jump builds on 15 s.
        assertEquals(25_000L, seek.add(5_000, 10_000, 60_000))
        // 25 s plus 90 s would be 115 s, which is capped at the 60 s duration.
        assertEquals(60_000L, seek.add(5_000, 90_000, 60_000))
        assertEquals(60_000L, seek.take())
        assertNull(seek.take())
        // 3 s minus 10 s is clamped to 0.
        assertEquals(0L, seek.add(3_000, -10_000, 60_000))
        seek.take()
        // An unknown duration does not cap the target.
        assertEquals(100_000L, seek.add(90_000, 10_000, 0))
    }

    @Test fun subtitlesClearTheVisibleControlsUpToAQuarterOfTheHeight() {
        assertEquals(24, SubtitleInsetPolicy.bottomInset(24, 1000, 200, false, false, 0))
        // With the controls shown, the inset becomes the controls' 200 instead of the base 24.
        assertEquals(200, SubtitleInsetPolicy.bottomInset(24, 1000, 200, true, false, 0))
        assertEquals(280, SubtitleInsetPolicy.bottomInset(24, 1000, 400, true, false, 0))
    }
}
