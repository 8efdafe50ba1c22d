/*
 * Checks RemoteSettings.parse, which reads the settings JSON on top of the builtin defaults. A
 * field keeps its default when its value is missing or of the wrong type. Numbers are truncated
 * and clamped to a range, and lists drop bad entries one by one. Input that is not a JSON object
 * yields the builtin instance itself.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteSettingsTest {
    private val d = RemoteSettings.builtin

    @Test
    fun numbersAreTruncatedAndClampedWrongTypesKeepTheDefault() {
        val s = RemoteSettings.parse("""{"mtu":100,"bufferSizeKB":100000,"connIdleSec":600.9,"netSettleSec":0.1,
            "dnsTimeoutMs":"800","measureOrder":"false","lockBeforeSearch":false,"dnsRu":5,"dnsDirect":" ","fragmentLength":"",
            "tcpKeepAliveIdleSec":3,"h2KeepAliveSec":0,"failoverUrl":"http://f.example/x","unknown":1}""")
        // mtu 100 is raised to 1200 and bufferSizeKB 100000 lowered to 512, the ends of their
        // ranges.
        assertEquals(1200, s.mtu)
        assertEquals(512, s.bufferSizeKB)
        // 600.9 is truncated to 600, while netSettleSec 0.1 is raised to its floor of 0.3.
        assertEquals(600, s.connIdleSec)
        assertEquals(0.3, s.netSettleSec, 0.0)
        // Strings where a number or boolean is expected keep the default: "800" and "false" do not
        // count, and dnsRu 5 and the blank dnsDirect and fragmentLength are refused too.
        assertEquals(d.dnsTimeoutMs, s.dnsTimeoutMs)
        assertTrue(s.measureOrder)
        assertFalse(s.lockBeforeSearch)
        assertEquals(d.dnsRu, s.dnsRu)
        assertEquals(d.dnsDirect, s.dnsDirect)
        assertEquals(d.fragmentLength, s.fragmentLength)
        // tcpKeepAliveIdleSec 3 is raised to 5, while 0 is accepted for h2KeepAliveSec.
        assertEquals(5, s.tcpKeepAliveIdleSec)
        assertEquals(0, s.h2KeepAliveSec)
        // A plain http failoverUrl is refused, while an https one is taken.
        assertEquals(d.failoverUrl, s.failoverUrl)
        assertEquals("https://f.example/x", RemoteSettings.parse("""{"failoverUrl":"https://f.example/x"}""").failoverUrl)
        // Null, blank, malformed and non-object input return the builtin instance itself.
        for (bad in listOf(null, " ", "{bad", "[1]")) assertSame(d, RemoteSettings.parse(bad))
    }

    @Test
    fun listsDropBadEntriesAndOnlyDnsOtherRefusesEmpty() {
        val s = RemoteSettings.parse("""{"ruZones":[" ru ","","a\"b",5],"ruApps":[],"dnsOther":[],
            "altPorts":[0,443,70000,"8443",1,2,3,4,5,6,7,8],"bypassRoutes":["10.0.0.0/8","bad"],
            "extraRules":["direct;port=1","x"],"countries":["kg","USA","de"],
            "nodeCountry":{"A":"kg","B":"KGZ","C":1},
            "xmux":{"maxConcurrency":"4-8","cMaxReuseTimes":4.0,"hMaxRequestTimes":"x","bogus":"1"}}""")
        // Zones are trimmed. Empty entries, entries holding a quote and non-strings are dropped.
        assertEquals(listOf("ru"), s.ruZones)
        assertEquals(emptyList<String>(), s.ruApps)
        // An empty list is kept for ruApps, but dnsOther falls back to its default when empty.
        assertEquals(d.dnsOther, s.dnsOther)
        // Ports outside 1..65535 and strings are dropped, and only the first eight that remain are
        // kept: nine pass, so 8 is cut.
        assertEquals(listOf(443, 1, 2, 3, 4, 5, 6, 7), s.altPorts)
        assertEquals(listOf("10.0.0.0/8"), s.bypassRoutes)
        assertEquals(listOf("direct;port=1"), s.extraRules)
        // Countries must have two letters and come out upper-cased.
        assertEquals(listOf("KG", "DE"), s.allCountries)
        // nodeCountry keeps only two-letter string values, as given.
        assertEquals(mapOf("A" to "kg"), s.nodeCountry)
        // xmux keeps known keys, writes 4.0 as "4", and drops the non-numeric hMaxRequestTimes and
        // the unknown key.
        assertEquals(mapOf("maxConcurrency" to "4-8", "cMaxReuseTimes" to "4"), s.xmux)
    }
}
