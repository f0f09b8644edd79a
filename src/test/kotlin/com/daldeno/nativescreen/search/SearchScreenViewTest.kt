package com.daldeno.nativescreen.search

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import org.json.JSONObject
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
class SearchScreenViewTest {
    private val tv = TvHost()
    private val opened = ArrayList<Long>()

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    private fun open(): SearchScreenView {
        tv.startApi()
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity })
        val act = tv.activity!!
        val v = SearchScreenView(act, AppState.apiBase!!) { opened += it }
        act.findViewById<FrameLayout>(R.id.content_container).addView(v)
        tv.pump()
        return v
    }

    private fun key(label: String): View {
        val found = ArrayList<View>()
        tv.activity!!.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.first { it.contentDescription == label && it.isFocusable }
    }

    private fun typeOnKeyboard(text: String) = text.forEach { ch ->
        key(ch.toString()).requestFocus()
        tv.press("CENTER")
    }

    private fun grid(v: View): RecyclerView =
        if (v is RecyclerView) v else (0 until (v as ViewGroup).childCount).firstNotNullOf { i ->
            (v.getChildAt(i) as? ViewGroup)?.let { runCatching { grid(it) }.getOrNull() }
        }

    @Test fun typingListsMatchesOpensOneAndPagesOn() {
        val v = open()
        @Suppress("UNCHECKED_CAST")
        (tv.api.titles as MutableList<JSONObject>) += (1..40).map { JSONObject(tv.api.title(101)!!.toString()).put("id", 1000 + it).put("title", "Harbor $it") }
        typeOnKeyboard("orb")
        val rv = grid(v)
        assertTrue(tv.waitFor { rv.adapter!!.itemCount == 1 })
        assertTrue(tv.screenTexts().any { it.startsWith("The Last Orbit") })
        rv.getChildAt(0).requestFocus()
        tv.press("CENTER")
        assertEquals(listOf(104L), opened)

        repeat(3) { key("پاک کردن حرف قبلی").requestFocus(); tv.press("CENTER") }
        typeOnKeyboard("harbor")
        assertTrue(tv.waitFor { rv.adapter!!.itemCount == 36 })
        rv.getChildAt(0).requestFocus()
        repeat(8) { tv.press("DOWN") }
        assertTrue(tv.waitFor { rv.adapter!!.itemCount == 41 })
    }

    @Test fun clearingTheQueryEmptiesTheResults() {
        val v = open()
        typeOnKeyboard("or")
        val rv = grid(v)
        assertTrue(tv.waitFor { rv.adapter!!.itemCount > 0 })
        repeat(2) { key("پاک کردن حرف قبلی").requestFocus(); tv.press("CENTER") }
        assertEquals(0, rv.adapter!!.itemCount)
        tv.pump(600)
        assertEquals(0, rv.adapter!!.itemCount)
        assertTrue(tv.screenTexts().none { it.contains("یافت نشد") })
    }

    @Test fun aSearchWithoutMatchesSaysSo() {
        val v = open()
        typeOnKeyboard("zq")
        assertTrue(tv.waitFor { tv.screenTexts().contains("نتیجه‌ای برای «zq» یافت نشد") })
        assertEquals(0, grid(v).adapter!!.itemCount)
    }
}
