/*
 * Checks GoodHere's helpers for remembering which server worked on a network: building a network
 * id, moving a server first, and parsing stored rows.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class GoodHereTest {
    @Test
    fun networkIdAddsOnlyANonBlankGateway() {
        // The gateway is trimmed and joined with a bar. A blank or null gateway leaves just the
        // kind.
        assertEquals("wifi|10.0.0.1", GoodHere.networkId("wifi", " 10.0.0.1 "))
        assertEquals("cellular", GoodHere.networkId("cellular", "  "))
        assertEquals("cellular", GoodHere.networkId("cellular", null))
    }

    @Test
    fun putFirstMovesAKnownLaterServer() {
        val list = "abc".map { ServerConfig("$it", "$it", "vless", "$it.node.example", 443) }
        assertEquals("cab", GoodHere.putFirst(list, "c").joinToString("") { it.id })
        // When nothing moves, because the id is already first, unknown or null, the same list
        // instance comes back.
        assertSame(list, GoodHere.putFirst(list, "a"))
        assertSame(list, GoodHere.putFirst(list, "z"))
        assertSame(list, GoodHere.putFirst(list, null))
    }

    @Test
    fun parseTakesTheLastSeparatorsAndRejectsBrokenRows() {
        // The row splits at the last = and the last @, so the network id may contain both: network
        // wifi|gw=x@y, server a1, time 1700.
        assertEquals(GoodHere.Row("wifi|gw=x@y", "a1", 1700), GoodHere.parse("wifi|gw=x@y=a1@1700"))
        // A missing network, server or time, or separators in the wrong order, give null.
        for (bad in listOf("=a1@1", "wifi@1=a1", "wifi=@5", "wifi=a1@"))
            assertNull(bad, GoodHere.parse(bad))
    }
}
