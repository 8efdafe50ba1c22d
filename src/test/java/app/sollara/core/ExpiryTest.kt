/*
 * Checks Expiry.state in UTC calendar days, from Unknown through DaysLeft to a plain date.
 */
package app.sollara.core

import app.sollara.core.Expiry.State
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ExpiryTest {
    @Test
    fun stateCountsCalendarDaysUpTo14ThenShowsTheDate() {
        val zone = TimeZone.getDefault()
        // The default zone is switched to UTC for the calendar math and restored in finally, so
        // other tests keep their own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val day = 1_710_028_800L            // 10.03.2024 00:00 UTC
            // Now is 23:00 on the start day, one hour before midnight.
            val now = Date((day + 23 * 3600) * 1000)
            assertEquals(State.Unknown, Expiry.state(0, now))
            assertFalse(Expiry.isExpired(-1, now))
            assertEquals(State.Expired, Expiry.state(now.time / 1000, now))
            // Thirty minutes ahead is still the same day, which counts as 1. 01:00 on the next day
            // counts as 2.
            assertEquals(State.DaysLeft(1), Expiry.state(now.time / 1000 + 1800, now))
            assertEquals(State.DaysLeft(2), Expiry.state(day + 86_400 + 3600, now))
            assertEquals(State.DaysLeft(14), Expiry.state(day + 13 * 86_400, now))
            // Day 13 after the start still counts as 14. Day 14 would be 15, so the date is shown
            // instead.
            assertEquals(State.Until("24.03.2024"), Expiry.state(day + 14 * 86_400, now))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
