/*
 * Checks MeasuredOrder.reorder, which moves servers with a latency ahead of silent ones, grouped
 * into coarse latency bands.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MeasuredOrderTest {
    private val servers = "abcdef".map { ServerConfig("$it", "$it", "vless", "$it.node.example", 443) }

    @Test
    fun reachableFirstByLatencyBandThenTheRestInPlace() {
        // b 100 ms (band 13), c 35 and d 30 (both band 10), f 10 (band 9); a missing and e 0 count as silent.
        val order = MeasuredOrder.reorder(servers, mapOf("b" to 100, "c" to 35, "d" to 30, "e" to 0, "f" to 10))
        // Inside band 10, c stays ahead of d as in the input. a and e keep their order after the
        // measured servers.
        assertEquals("fcdbae", order.joinToString("") { it.id })
        // 10 ms and 25 ms fall into the same band.
        assertEquals(MeasuredOrder.step(10), MeasuredOrder.step(25))
        // Without measurements the same list instance comes back.
        assertSame(servers, MeasuredOrder.reorder(servers, emptyMap()))
    }
}
