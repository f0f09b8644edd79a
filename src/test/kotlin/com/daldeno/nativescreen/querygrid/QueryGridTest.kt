/*
 * Drives the poster grid screen under Robolectric with a TV configuration. One test reaches the
 * grid from the home screen by remote key presses; the other two build it from a seed in a bare
 * activity. Each test starts the stub API through TvHost. @Before clears the shared AppState
 * fields so a base URL, home payload or session from another test is not reused. The helpers find
 * the grid as the RecyclerView laid out by a GridLayoutManager, walking the view tree depth first,
 * and read a card as the texts of its TextViews.
 */
package com.daldeno.nativescreen.querygrid

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldeno.AppState
import com.daldeno.MainActivity
import com.daldeno.R
import com.daldeno.nativescreen.NativeScreenStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.HttpError
import stubs.api.gridRoutes
import stubs.tv.TvHost

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.QUALIFIERS)
class QueryGridTest {
    private val tv = TvHost()
    /**
     * Sort chip labels in the order the tests expect on screen. Index 0 is the chip focused when
     * the grid opens; index 1 is the IMDb score chip the first test moves to.
     */
    private val chips = listOf("جدیدترین ها", "امتیاز IMDb", "رای IMDb", "امتیاز فیلمکیو", "بروزترین ها")

    @Before fun reset() {
        AppState.apiBase = null
        AppState.homeJson = null
        AppState.session = null
    }

    @After fun close() = tv.close()

    @Test fun homeMoreTileOpensAGridThatPagesResortsAndOpensAPoster() {
        val api = tv.startApi()
        // 40 more old, low-rated films: 48 in all, more than one page of 36.
        @Suppress("UNCHECKED_CAST") val titles = api.titles as MutableList<JSONObject>
        // Each copy clones the first title, so its other fields match. It gets a fresh id from
        // 1000 up and an added date cycling through days 1 to 28 (i = 30 gives day 3). It also
        // gets a low score and vote count, so none of the copies ranks first by IMDb score.
        repeat(40) { i ->
            titles += JSONObject(titles[0].toString()).put("id", 1000 + i).put("added", "2020-01-%02d".format(i % 28 + 1))
                .put("imdb_rate", "5.0").put("imdb_vote", "10")
        }
        tv.launch()
        assertTrue(tv.waitFor { tv.activity is MainActivity && tv.focused() != null })
        // Down to the rail of new films, along it to its "more" tile.
        tv.press("DOWN")
        tv.press("DOWN")
        // The check below confirms that the presses ended on the more tile, found by its content
        // description rather than by position.
        repeat(10) { tv.press("LEFT") }
        assertTrue(tv.focused()!!.contentDescription.startsWith("مشاهده همه"))
        tv.press("CENTER")
        // The result of waitFor is dropped here, so if no grid appears, posters()!! throws instead
        // of an assertion failing.
        val grid = tv.waitFor { posters() != null }.let { posters()!! }
        // 36 is one full page, which the 48 titles fill.
        assertTrue(tv.waitFor { grid.adapter!!.itemCount == 36 })
        assertEquals(chips[0], (tv.focused() as TextView).text)
        assertTrue("فیلم‌های تازه" in tv.screenTexts())

        // Going down the grid loads the second page.
        repeat(5) { tv.press("DOWN") }
        // The second page adds the last 12, making 48, so five DOWN presses must get far enough
        // down the grid to start the next load.
        assertTrue(tv.waitFor { grid.adapter!!.itemCount == 48 })

        // Back up to the chips, over to "IMDb score": page 1 again, the best first.
        repeat(8) { if (tv.focused() !is TextView) tv.press("UP") }
        // Steps toward chips[1] from either side: a chip earlier in the list means LEFT, any later
        // one RIGHT. A focused text missing from chips gives index -1 and also LEFT.
        while ((tv.focused() as TextView).text != chips[1]) {
            tv.press(if (chips.indexOf((tv.focused() as TextView).text) < 1) "LEFT" else "RIGHT")
        }
        tv.press("CENTER")
        // A new order drops back to one page of 36, and the first card must now be the best-rated
        // title.
        assertTrue(tv.waitFor { grid.adapter!!.itemCount == 36 && texts(grid.findViewHolderForAdapterPosition(0)!!.itemView).contains("Deep Blue Earth") })

        tv.press("DOWN")
        assertTrue(texts(tv.focused()!!).contains("Deep Blue Earth"))
        tv.press("CENTER")
        // Opening a poster saves the grid's state with that poster's id as focusedId; 106 is the
        // id the stub data gives this title.
        assertEquals(106L, NativeScreenStateStore.pop()!!.state!!.getLong("focusedId"))
    }

    @Test fun theSeedsOrderIsTheFirstRequestsOrder() {
        val api = tv.startApi()
        // The seed itself orders the grid by imdb_vote, with no chip pressed.
        val grid = openGrid(api.apiBase, QuerySeed("فیلم‌ها", QueryBase(mapOf("post_type" to "post")), "imdb_vote"))
        val posters = grid.views().filterIsInstance<RecyclerView>().first { it.layoutManager is GridLayoutManager }
        // Eight cards, all of the stub's titles for post_type post.
        assertTrue(tv.waitFor { posters.childCount == 8 })
        val first = (0..2).map { texts(posters.findViewHolderForAdapterPosition(it)!!.itemView) }
        // The first three cards must hold these titles in this order; the card texts are the
        // failure message.
        assertTrue(first.toString(), listOf("The Last Orbit", "Silent Harbor", "Iron Valley").zip(first).all { (title, card) -> title in card })
    }

    @Test fun aPageThatFailsAfterTheOrderChangedLeavesTheGridAbleToLoad() {
        val api = tv.startApi()
        // Every query waits 800 ms and then fails with a 500, so page 1 is still pending when the
        // chip is clicked.
        api.route("GET", "/api/query") { Thread.sleep(800); throw HttpError(500, "خطای سرور") }
        val grid = openGrid(api.apiBase, QuerySeed("فیلم‌ها", QueryBase(mapOf("post_type" to "post")), null))
        // The order changes while page 1 is still on its way; then page 1 fails.
        chip(grid, chips[1]).performClick()
        // Pumping 1200 ms lets the delayed requests finish and fail.
        tv.pump(1200)

        // Puts the normal grid routes back, so the next chip's request succeeds; the grid must
        // still accept it after the failure.
        api.gridRoutes()
        chip(grid, chips[2]).performClick()
        val posters = grid.views().filterIsInstance<RecyclerView>().first { it.layoutManager is GridLayoutManager }
        assertTrue(tv.waitFor { posters.adapter!!.itemCount == 8 })
    }

    private fun openGrid(apiBase: String, seed: QuerySeed): View {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val params = Bundle().apply { putString("apiBase", apiBase); putString("seed", seed.toJsonString()) }
        // The view gets a null callback and is pumped 200 ms so its first request can start.
        return QueryGridScreenView(activity, params, null).also { activity.setContentView(it); tv.pump(200) }
    }

    /**
     * Only a shown grid counts, so a hidden grid elsewhere in the window is skipped.
     */
    private fun posters(): RecyclerView? = tv.activity?.window?.decorView?.views()
        ?.filterIsInstance<RecyclerView>()?.firstOrNull { it.layoutManager is GridLayoutManager && it.isShown }

    private fun chip(root: View, label: String) = root.views().filterIsInstance<TextView>().first { it.text == label }

    private fun texts(v: View) = v.views().filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Returns this view followed by all its descendants, depth first.
     */
    private fun View.views(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
}
