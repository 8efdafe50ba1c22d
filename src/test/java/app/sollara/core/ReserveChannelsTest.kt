/*
 * Checks ReserveChannels: a name is a reserve when it equals a listed suffix or ends in a dash
 * followed by it, and toEnd moves the reserve servers to the end.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReserveChannelsTest {
    @Test
    fun reserveIsTheNameOrADashSuffix() {
        assertTrue(ReserveChannels.isReserve("RU-WL", listOf("RU-WL")))
        assertTrue(ReserveChannels.isReserve("nl-backup", listOf("x", "backup")))
        // The suffix has to stand after a dash at the end, so a name with no dash or with the
        // suffix at the front does not count.
        assertFalse(ReserveChannels.isReserve("nlbackup", listOf("backup")))
        assertFalse(ReserveChannels.isReserve("backup-nl", listOf("backup")))
        // An empty suffix matches nothing, not even a name ending in a dash.
        assertFalse(ReserveChannels.isReserve("nl-", listOf("")))
    }

    @Test
    fun toEndKeepsOrderInBothParts() {
        val list = listOf("a", "r1-bk", "b", "bk").map { ServerConfig(it, it, "vless", "$it.node.example", 443) }
        // Both the regular and the reserve part keep their input order.
        assertEquals(listOf("a", "b", "r1-bk", "bk"), ReserveChannels.toEnd(list, listOf("bk")).map { it.name })
        // An empty suffix list returns the same list instance.
        assertSame(list, ReserveChannels.toEnd(list, emptyList()))
    }
}
