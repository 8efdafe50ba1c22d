/*
 * Checks NoNetwork: verdict separates a blocked network from one without internet once the failure
 * streak reaches its threshold, and looksLikeNoNetwork applies the same threshold to instant
 * failures.
 */
package app.sollara.core

import app.sollara.core.NoNetwork.Verdict.BLOCKED
import app.sollara.core.NoNetwork.Verdict.NO_INTERNET
import app.sollara.core.NoNetwork.Verdict.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NoNetworkTest {
    @Test
    fun verdictNeedsTheStreakAndAProbeResult() {
        // A threshold of 0 gives UNKNOWN even after five failures, and a streak below the
        // threshold also stays UNKNOWN.
        assertEquals(UNKNOWN, NoNetwork.verdict(5, 0, false))
        assertEquals(UNKNOWN, NoNetwork.verdict(2, 3, false))
        // Without a probe result the verdict stays UNKNOWN. A true probe gives BLOCKED and a false
        // one NO_INTERNET.
        assertEquals(UNKNOWN, NoNetwork.verdict(3, 3, null))
        assertEquals(BLOCKED, NoNetwork.verdict(3, 3, true))
        assertEquals(NO_INTERNET, NoNetwork.verdict(4, 3, false))
    }

    @Test
    fun instantFailuresCountFromTheThreshold() {
        assertFalse(NoNetwork.looksLikeNoNetwork(5, 0))
        assertFalse(NoNetwork.looksLikeNoNetwork(2, 3))
        // Reaching the threshold is enough: 3 of 3.
        assertTrue(NoNetwork.looksLikeNoNetwork(3, 3))
    }
}
