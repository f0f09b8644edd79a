/*
 * Pins down how SingleParser reads a title's detail reply and its comments. It covers the
 * alternate field names accepted, the values derived when a field is missing, and the null or
 * empty result for text that is not JSON.
 */
package com.daldeno.nativescreen.single

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingleParserTest {
    @Test fun titleFieldsFallBackToTheirOtherNames() {
        // The fields sit under data and use the alternate names postId, ctitle, faName and vote.
        val d = SingleParser.parseSingle(
            """{"data": {"postId": "42", "ctitle": "X", "faName": "ایکس", "vote": "900", "likedCount": 3,
               "dislikedCount": "2", "season": "Season 2", "seasonName": "3", "season_title": "فصل دوم",
               "genre": ["درام", "", "جنایی"], "director": "A, B،A", "cast": [{"name": "C", "role": "بازیگر"}],
               "Watchlist": "1", "playonline": [{"season": 1}]}}"""
        )!!
        assertEquals(42L, d.postId)
        assertEquals("X", d.title)
        assertEquals("ایکس", d.faName)
        assertEquals("900", d.imdbVote)
        // No totalVote: liked plus disliked.
        assertEquals(5, d.totalVote)
        // The number is taken from "Season 2".
        assertEquals(2, d.season)
        // A season label that is only digits is passed over.
        assertEquals("فصل دوم", d.seasonName)
        // The blank genre is dropped and the rest are joined with the Persian comma.
        assertEquals("درام، جنایی", d.genre)
        // Directors, split and without repeats, come before the cast.
        assertEquals(listOf("A" to "کارگردان", "B" to "کارگردان", "C" to "بازیگر"), d.cast.map { it.name to it.role })
        // The string "1" reads as true.
        assertTrue(d.watchlist)
        // playonline is kept as a raw JSON array.
        assertEquals("""[{"season":1}]""", d.playonline.toString())
    }

    @Test fun titleAtTheRootAndBadJson() {
        val d = SingleParser.parseSingle("""{"postID": 7, "title": "T", "totalVote": 9, "likedCount": 1, "Watchlist": false}""")!!
        assertEquals(7L, d.postId)
        // An explicit totalVote of 9 wins over the likes and dislikes.
        assertEquals(9, d.totalVote)
        assertEquals(false, d.watchlist)
        // With no director and no cast, the cast list is empty.
        assertEquals(emptyList<CastItem>(), d.cast)
        assertNull(SingleParser.parseSingle("not json"))
    }

    @Test fun commentsFromAnArrayOrAnObjectAndWithoutRepeats() {
        val list = SingleParser.parseComments(
            """[{"commentID": 1, "comment_text": "a", "spoil": "true", "childs": [{"comment_id": "2", "comment_text": "b"}]},
                {"comment_text": "no id"}, {"commentID": "1", "comment_text": "again"}]"""
        )
        // Both id-1 comments are kept, whether the id is a number or a string, and the comment
        // with no id is dropped.
        assertEquals(listOf("1", "1"), list.map { it.commentId })
        // The string "true" counts as a spoiler.
        assertTrue(list[0].spoil)
        assertEquals("b", list[0].childs.single().text)
        // uniqueComments keeps only the first comment for each id.
        assertEquals(listOf("a"), SingleParser.uniqueComments(list).map { it.text })
        // A comments array inside an object is read too.
        assertEquals(1, SingleParser.parseComments("""{"comments": [{"commentID": 5}]}""").size)
        assertEquals(0, SingleParser.parseComments("oops").size)
    }
}
