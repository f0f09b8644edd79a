/*
 * Tests the home screen in three parts. First, the hero and rails built from the stub catalogue.
 * Second, the error panel that appears when the stored home JSON has no widget list, and whose
 * retry redoes the start. Third, HomeParser.parseWidgets and HomeSectionBuilder.build run directly
 * on crafted JSON without any activity. The UI tests move with D-pad presses and read screenTexts,
 * where the focused view carries a focus suffix.
 */
package com.daldeno.nativescreen.home

import android.view.View
import android.widget.Button
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class HomeTest {
    private val tv = TvHost()

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    @Test fun heroAndRailsShowTheCatalogue() {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        tv.pump(500)
        // The hero: the special titles by IMDb score, the best first.
        assertTrue("Spirit Academy [FOCUSED]" in tv.screenTexts())
        // The hero's position counter shows the first of five titles.
        assertTrue("1 / 5" in tv.screenTexts())
        // Moving along the hero shows the next title.
        tv.press("LEFT")
        tv.pump(300)
        assertTrue("Northern Lights [FOCUSED]" in tv.screenTexts())
        assertTrue("2 / 5" in tv.screenTexts())
        // Down: the rail of the latest series, its newest first.
        tv.press("DOWN")
        tv.pump(300)
        val texts = tv.screenTexts()
        assertTrue(texts.toString(), "آخرین آپدیت سریال‌ها" in texts)
        assertTrue(texts.toString(), "Northern Lights [FOCUSED]" in texts)
        assertTrue(texts.toString(), "Seoul Kitchen" in texts)
        // A card opens its title; BACK comes back to the card.
        tv.press("CENTER")
        val main = tv.activity as MainActivity
        // The title opens as a visible fragment whose post_id argument is 201.
        assertTrue(tv.waitFor { main.supportFragmentManager.fragments.any { it.isVisible && it.arguments?.getLong("post_id") == 201L } })
        tv.press("BACK")
        assertTrue(tv.waitFor { "Northern Lights [FOCUSED]" in tv.screenTexts() })
    }

    @Test fun errorPanelRetriesTheStart() {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        // The same fragment is reused. Detaching and attaching it makes it rebuild its view from
        // the replaced JSON, in which home_widgets is a string rather than a list.
        val home = (tv.activity as MainActivity).supportFragmentManager.findFragmentByTag("home")!!
        // The home data is lost: a new home screen shows the error and its retry button.
        AppState.homeJson = "{\"home_widgets\": \"none\"}"
        (tv.activity as MainActivity).supportFragmentManager.beginTransaction().detach(home).commitNow()
        (tv.activity as MainActivity).supportFragmentManager.beginTransaction().attach(home).commitNow()
        val error = tv.activity!!.findViewById<View>(R.id.home_error)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("داده‌ای برای صفحه اصلی یافت نشد", tv.activity!!.findViewById<android.widget.TextView>(R.id.home_error_text).text.toString())
        // Retry must fetch fresh home data from the stub. The panel hides once a real widget array
        // has been stored.
        tv.activity!!.findViewById<Button>(R.id.home_retry_btn).performClick()
        assertTrue(tv.waitFor { error.visibility == View.GONE })
        assertTrue(AppState.homeJson!!.contains("home_widgets\":["))
    }

    @Test fun parserReadsWidgetsWhereverTheyStandAndSkipsOddEntries() {
        // The bare 7 is not an object and is skipped. The blank slider title becomes null. The ID
        // given as the text 12 is read as a number, and the title is trimmed. Genre parts split on
        // the Latin and the Arabic comma are rejoined with the Arabic comma and a space. The
        // numeric rating 7 becomes the text 7, and s_params is kept as compact JSON.
        val json = """{"data": {"home_widgets": [
            7,
            {"type": "slider", "title": "  ", "data": [{"ID": "12", "title": " A ", "genre": "x,y ، z"}, {"title": "no id"}]},
            {"type": "text", "text": "  "},
            {"type": "carousel", "title": "R", "s_params": {"post_type": "post"}, "data": [{"postId": 5, "imdb_rate": 7}]}
        ]}}"""
        val widgets = HomeParser.parseWidgets(json)
        assertEquals(listOf("slider", "text", "carousel"), widgets.map { it.type })
        assertEquals(null, widgets[0].title)
        val first = widgets[0].data[0]
        assertEquals(12L, first.postId)
        assertEquals("A", first.title)
        assertEquals("x، y، z", first.genre)
        assertEquals("7", widgets[2].data[0].imdbRate)
        assertEquals("{\"post_type\":\"post\"}", widgets[2].sParams)
        // Text that is not JSON, or JSON with no home_widgets anywhere, yields an empty list.
        assertEquals(emptyList<HomeWidget>(), HomeParser.parseWidgets("not json"))
        assertEquals(emptyList<HomeWidget>(), HomeParser.parseWidgets("{\"other\": []}"))

        // The slider's items without an id are dropped; the blank text adds nothing; a spacer closes the list.
        val sections = HomeSectionBuilder.build(widgets)
        // The slider becomes the hero and the carousel a row. The blank text widget adds nothing,
        // and a spacer is appended last.
        assertEquals(listOf(HomeSection.Hero::class, HomeSection.Row::class, HomeSection.Spacer::class), sections.map { it::class })
        assertEquals(1, (sections[0] as HomeSection.Hero).items.size)
        // The widget type's case does not matter for the hero either.
        assertEquals(listOf(HomeSection.Hero::class, HomeSection.Spacer::class), HomeSectionBuilder.build(listOf(widgets[0].copy(type = "Slider"))).map { it::class })
        // With no usable section, no spacer is added either, so the result is empty.
        assertEquals(emptyList<HomeSection>(), HomeSectionBuilder.build(listOf(HomeWidget("text", null, " ", emptyList(), null))))
    }
}
