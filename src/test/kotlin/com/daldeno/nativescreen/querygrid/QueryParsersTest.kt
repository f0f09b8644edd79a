/*
 * Checks the grid's pure parsing helpers. QueryResponseParser turns reply text into QueryItem
 * cards. QuerySeedParser and querySeedFromParamsJson build a QuerySeed, and QueryBase.toQueryMap
 * flattens a base into request parameters. The expected values pin down the fallback each helper
 * applies.
 */
package com.daldeno.nativescreen.querygrid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueryParsersTest {
    @Test fun responseItemsComeFromAnArrayADataObjectOrDigitKeys() {
        val item = """{"postID": "7", "id": 9, "fa_title": "الف", "bg": "b.png", "release": "2010", "imdb_rate": "7.5"}"""
        // postID wins over id (7, not 9), fa_title becomes the title, and the subtitle joins
        // release and imdb_rate as this string shows.
        val expected = listOf(QueryItem(7, "الف", "سال: 2010   IMDB: 7.5", "b.png"))
        assertEquals(expected, QueryResponseParser.parseItems("[$item]"))
        assertEquals(expected, QueryResponseParser.parseItems("""{"data": [$item]}"""))
        // Only the digit key "0" is read; "x" is ignored even though it holds an id.
        assertEquals(expected, QueryResponseParser.parseItems("""{"0": $item, "x": {"id": 3}}"""))
        assertEquals(emptyList<QueryItem>(), QueryResponseParser.parseItems("""{"x": 1}"""))
        assertEquals(emptyList<QueryItem>(), QueryResponseParser.parseItems("not json"))
    }

    @Test fun responseItemsWithoutAUsableIdAreDroppedAndBlanksFallBack() {
        val items = QueryResponseParser.parseItems(
            """[{"id": "12a"}, {"id": 0}, {"title": "x"}, {"id": 5, "thumbnail": "t.png", "poster": "p.png"}, {"id": 6, "imdb_rate": "8"}, {"id": 7, "title": null, "fa_title": "ب", "thumbnail": null, "poster": "p.png"}]"""
        )
        // Three items are dropped: one with a non-numeric id, one with id 0 and one with no id. A
        // missing title falls back to the no-title label. A thumbnail beats a poster, and a null
        // thumbnail falls back to the poster. With no release, the subtitle has only the IMDb
        // part.
        assertEquals(listOf(QueryItem(5, "بدون عنوان", null, "t.png"), QueryItem(6, "بدون عنوان", "IMDB: 8", null), QueryItem(7, "ب", null, "p.png")), items)
    }

    @Test fun seedSurvivesItsJsonAndFillsGaps() {
        val seed = QuerySeed("بازیگر", QueryBase(mapOf("meta_key" to listOf("stars"), "slug" to null, "post_type" to "any")), "imdb_rate")
        assertEquals(seed, QuerySeedParser.fromJson(seed.toJsonString()))
        // A blank initialOrder becomes null, and the missing title and base get the default label
        // and an empty map.
        assertEquals(QuerySeed("نتایج", QueryBase(emptyMap()), null), QuerySeedParser.fromJson("""{"initialOrder": " "}"""))
        assertNull(QuerySeedParser.fromJson("[1]"))
    }

    @Test fun homeParamsBecomeASeedWithoutOrder() {
        val seed = querySeedFromParamsJson("دوبله", """{"post_type": "any", "meta_key": ["dubbed", " "], "compare": null}""")!!
        // The blank list entry is dropped, the null value is kept, and the seed has no order.
        assertEquals(QuerySeed("دوبله", QueryBase(mapOf("post_type" to "any", "meta_key" to listOf("dubbed"), "compare" to null)), null), seed)
        assertNull(querySeedFromParamsJson("x", "{bad"))
        assertNull(querySeedFromParamsJson("x", " "))
    }

    @Test fun queryMapIndexesListsAndPagingWins() {
        val map = QueryBase(mapOf("meta_value" to listOf(" a ", "", "b"), "page" to "9", "slug" to " ", "x" to null))
            .toQueryMap("imdb_vote", 2, 36)
        // List values become indexed keys that keep their original positions, so index 1, which is
        // blank, is skipped. Blank and null values vanish. The base's page 9 loses to the
        // requested page 2, and order and per_page are added.
        assertEquals(mapOf("meta_value[0]" to "a", "meta_value[2]" to "b", "page" to "2", "order" to "imdb_vote", "per_page" to "36"), map)
    }
}
