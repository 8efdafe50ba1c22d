/*
 * Checks SpeedOrder.withinNode, which moves a server behind its node's other servers when it is
 * much slower, while keeping to the positions its node already holds.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SpeedOrderTest {
    /**
     * Each server is its own id, and its node is the first letter.
     */
    private fun within(servers: List<String>, observed: Map<String, Long>) =
        SpeedOrder.withinNode(servers, observed, { it }, { it.take(1) })

    @Test
    fun muchSlowerServerMovesBehindItsNodeOnlyWithinItsSlots() {
        // x1 is more than 5 times slower than x2; y1 is exactly 5 times slower, x3 and z1 unmeasured.
        val servers = listOf("x1", "y1", "x2", "z1", "x3", "y2")
        val observed = mapOf("x1" to 100L, "x2" to 1000L, "y1" to 200L, "y2" to 1000L)
        // Only node x is reordered, inside its slots 0, 2 and 4: x2 and the unmeasured x3 go ahead
        // of x1. y1 at exactly five times stays, and z1 is alone.
        assertEquals(listOf("x2", "y1", "x3", "z1", "x1", "y2"), within(servers, observed))
        // An unknown server and a zero value change nothing, so the same list comes back.
        assertSame(servers, within(servers, mapOf("q" to 5L, "x1" to 0L)))
    }
}
