/*
 * Checks NetworkWatch, which tracks the settled network kind and decides when a change is real.
 * The first real kind becomes the baseline. A later change returns WAIT and stays pending until
 * confirm, called at least 5 000 ms after it, sees the network still away from the settled kind.
 * needsAttention compares a probed path with the settled one.
 */
package app.sollara.core

import app.sollara.core.NetworkWatch.Step.IGNORE
import app.sollara.core.NetworkWatch.Step.WAIT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkWatchTest {
    @Test
    fun firstKindIsTheBaselineAndOnlyAChangeWaits() {
        val w = NetworkWatch()
        // Neither other nor an empty kind sets the baseline.
        assertEquals(IGNORE, w.observe("other", 0))
        assertEquals(IGNORE, w.observe("", 0))
        assertEquals(IGNORE, w.observe("wifi", 0))
        assertEquals("wifi", w.settled)
        assertEquals(IGNORE, w.observe("wifi", 1))
        assertEquals(WAIT, w.observe("cellular", 1_000))
        // While a change is pending, another change does not restart the wait.
        assertEquals(IGNORE, w.observe("wired", 2_000))
        assertFalse(w.needsAttention("wired"))              // confirm decides while stabilising
        assertFalse(w.confirm("cellular", 5_999))
        // 6 000 is 5 000 ms after the change at 1 000, so it confirms. One ms earlier is too soon.
        assertTrue(w.confirm("cellular", 6_000))
        assertEquals("cellular", w.settled)
        assertFalse(w.confirm("wifi", 20_000))               // nothing pending
    }

    @Test
    fun confirmRecoversOnlyAfterAVerifiedMove() {
        val w = NetworkWatch("wifi")
        w.observe("cellular", 0)
        assertFalse(w.confirm("wifi", 5_000))                // flapped back
        assertEquals(WAIT, w.observe("cellular", 6_000))     // the flap consumed the pending change
        // A confirm that sees other fails and leaves wifi settled.
        assertFalse(w.confirm("other", 11_000))
        assertEquals("wifi", w.settled)
        w.observe("cellular", 12_000)
        assertTrue(w.confirm("wired", 17_000))               // any verified move away recovers
        assertEquals("wired", w.settled)
    }

    @Test
    fun needsAttentionWhenTheProbedPathDiffersFromTheSettledOne() {
        assertFalse(NetworkWatch().needsAttention("wifi"))
        val w = NetworkWatch("wifi")
        assertFalse(w.needsAttention("wifi"))
        // other does not count as a difference from wifi; cellular does.
        assertFalse(w.needsAttention("other"))
        assertTrue(w.needsAttention("cellular"))
    }
}
