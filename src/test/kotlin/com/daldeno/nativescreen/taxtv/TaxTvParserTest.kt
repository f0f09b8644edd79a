/*
 * Checks which replies TaxTvParser rejects and how it reads sections and their items.
 */
package com.daldeno.nativescreen.taxtv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaxTvParserTest {
    @Test fun blankBrokenOrNonObjectReplyIsNull() {
        // Null, blank, broken and array replies all give null.
        listOf(null, " ", "{bad", "[]").forEach { assertNull(TaxTvParser.parse(it)) }
    }

    @Test fun itemsTakeAnyIdKeyAndDropTheRest() {
        val reply = TaxTvParser.parse(
            """{"genre": {"title": " ", "items": [{"term_id": 4, "name": "درام", "count": "3", "taxonomy": null},
               {"termId": " x ", "count": "many", "slug": " "}, {"id": "", "name": "بی‌شناسه"}, 5]},
               "country": {"title": "", "items": []}, "language": {"title": "زبان ها"}}"""
        )!!
        // The first item takes term_id, and count "3" becomes 3. The second's termId is trimmed,
        // and its "many" count and blank slug become null. The blank id and the bare number are
        // dropped, and the blank section title stays empty.
        assertEquals(
            TaxTvSection("", listOf(TaxTvItem("4", null, null, "درام", 3, null), TaxTvItem("x", null, null, null, null, null))),
            reply.genre
        )
        // A section with an empty items array is null, as is a missing one; a section with no
        // items key gets an empty list.
        assertNull(reply.country)
        assertNull(reply.category)
        assertEquals(TaxTvSection("زبان ها", emptyList()), reply.language)
    }
}
