/*
 * Checks DiagReport.Queue: enqueue stores each report as one line and keeps only the newest LIMIT,
 * and delayed annotates a report with how late it is sent.
 */
package app.sollara.core

import app.sollara.core.DiagReport.Queue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagReportTest {
    @Test
    fun queueKeepsOneLinePerReportAndTheNewestLimit() {
        val store = Store(MemoryStorage())
        // LIMIT + 1 reports, each with a line break, push out the first one. The stored lines have
        // a space where the newline was.
        repeat(Queue.LIMIT + 1) { Queue.enqueue("{\"n\":$it,\n\"x\":1}", store) }
        val q = store.diagQueue()
        assertEquals(Queue.LIMIT, q.size)
        assertEquals("{\"n\":1, \"x\":1}", q.first())
        assertEquals("{\"n\":${Queue.LIMIT}, \"x\":1}", q.last())
    }

    @Test
    fun delayedMarksTheLatenessNeverBelowZero() {
        val late = JSONObject(Queue.delayed("""{"at":1000}""", 1600)!!)
        assertTrue(late.getBoolean("delayed"))
        // A report stamped 1000 and sent at 1600 gets delayedSec 600. A stamp after the send time
        // clamps to 0, a report without "at" gets no delayedSec, and unparsable text gives null.
        assertEquals(600L, late.getLong("delayedSec"))
        assertEquals(0L, JSONObject(Queue.delayed("""{"at":2000}""", 1600)!!).getLong("delayedSec"))
        assertFalse(JSONObject(Queue.delayed("{}", 1600)!!).has("delayedSec"))
        assertNull(Queue.delayed("broken", 1600))
    }
}
