/*
 * Checks BadRoutes, which bans a host and mode pair for ten minutes from its latest mark and can
 * forget the marks made since a given time.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BadRoutesTest {
    @Test
    fun banLastsTenMinutesFromTheLatestMark() {
        val r = BadRoutes()
        r.mark("a", "as-is", 0)
        // The ban lasts 600 000 ms from the mark, so 599 999 is still inside. It applies only to
        // the exact host and mode pair.
        assertTrue(r.isBad("a", "as-is", 599_999))
        assertFalse(r.isBad("a", "no-flow", 1))
        assertFalse(r.isBad("b", "as-is", 1))
        // A second mark restarts the window, so the ban now ends at 300 000 + 600 000 = 900 000.
        r.mark("a", "as-is", 300_000)
        assertTrue(r.isBad("a", "as-is", 899_999))
        assertEquals(1, r.count(899_999))
        assertEquals(0, r.count(900_000))
        assertFalse(r.isBad("a", "as-is", 900_000))
    }

    @Test
    fun clearSinceForgetsOnlyNewerMarksExpiredOnesIncluded() {
        val r = BadRoutes()
        r.mark("old", "as-is", 995)
        r.mark("new", "as-is", 1_000)
        r.mark("later", "as-is", 1_003)
        assertFalse(r.isBad("later", "as-is", 700_000))   // expired, yet still counted by clear
        // clear(1_000) removes the marks at 1 000 and 1 003 and returns 2, even though the later
        // one has already expired. The mark at 995 stays.
        assertEquals(2, r.clear(1_000))
        assertTrue(r.isBad("old", "as-is", 1_100))
        assertFalse(r.isBad("new", "as-is", 1_100))
        r.clear()
        assertEquals(0, r.count(1_100))
    }
}
