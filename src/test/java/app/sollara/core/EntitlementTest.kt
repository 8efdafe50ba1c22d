/*
 * Checks Entitlement: access needs a non-empty key that is neither rejected nor expired, and
 * screen chooses between key entry and the main screen.
 */
package app.sollara.core

import app.sollara.core.Entitlement.Screen
import app.sollara.core.Entitlement.Snapshot
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EntitlementTest {
    private val now = Date(1_000_000_000_000)
    /**
     * Expiry one minute after now, in epoch seconds.
     */
    private val future = now.time / 1000 + 60

    @Test
    fun accessNeedsAKeyNotRejectedNotExpired() {
        fun access(key: String, rejected: Boolean, expire: Long) = Entitlement.hasAccess(Snapshot(key, rejected, expire), now)
        // An expiry of 0 counts as no limit.
        assertTrue(access("k", false, 0))
        assertTrue(access("k", false, future))
        assertFalse(access("", false, future))
        assertFalse(access("k", true, future))
        // An expiry exactly at now already denies access.
        assertFalse(access("k", false, now.time / 1000))
    }

    @Test
    fun keyEntryOnlyWhenAskedOrWithoutAKey() {
        fun screen(key: String, rejected: Boolean, asked: Boolean) = Entitlement.screen(Snapshot(key, rejected, future), asked, now)
        assertEquals(Screen.KEY_ENTRY, screen("k", false, true))
        assertEquals(Screen.KEY_ENTRY, screen("", false, false))
        // A rejected key still lands on MAIN. KEY_ENTRY shows only when asked for or when the key
        // is empty.
        assertEquals(Screen.MAIN, screen("k", true, false))
        assertEquals(Screen.MAIN, screen("k", false, false))
    }
}
