/*
 * Checks Store against in-memory storage with a fixed clock. It covers how pasted and subscription
 * links merge into one server list, how the active pin ages, and how per-network records are kept
 * and expire: reach, variants, good servers, alt ports and observed speeds. Each test gets a fresh
 * store from the field. Ages are given as explicit millisecond times or by swapping the now
 * function, so each limit is checked just before and at its edge.
 */
package app.sollara.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest {
    /**
     * The clock is fixed at 1000 ms, so every timestamp the store writes is known unless a test
     * replaces now.
     */
    private val store = Store(MemoryStorage()).apply { now = { 1_000L } }
    /**
     * The server name travels in the fragment. The host defaults to name.example, so two links
     * differ only by name unless a host is passed.
     */
    private fun link(name: String, host: String = "$name.example") = "vless://u@$host:443?security=none#$name"
    /**
     * Parsing the same text the store was given yields the id the store saved. The !! assumes
     * every link built here parses.
     */
    private fun id(name: String) = ServerLink.parse(link(name))!!.id
    private fun names() = store.servers().map { it.name }

    @Test
    fun listsMergeManualFirstAndHideRemovedChannelRows() {
        // Three CRLF-separated links with a as a duplicate, Base64-encoded as one paste. addLink
        // decodes it and counts only new servers, so 2.
        val paste = Base64.getEncoder().encodeToString("${link("a")}\r\n${link("b")}\r\n${link("a")}".toByteArray())
        assertEquals(2, store.addLink(paste))
        // Re-adding b counts 0, and text with no link counts 0 without throwing.
        assertEquals(0, store.addLink(link("b")))
        assertEquals(0, store.addLink("not a link"))
        // The first server ever added becomes active.
        assertEquals(id("a"), store.activeId())
        // The subscription brings c, b again and a row on an IP host. The list shows manual a and
        // b first, then c. b is not repeated, and the IP-host row is not listed.
        store.applySubscription(listOf(link("c"), link("b"), link("old", "203.0.113.11")))
        assertEquals(listOf("a", "b", "c"), names())
        // Removing c, a subscription row, hides it. Removing a, a manual row, deletes it, and the
        // active id moves to the remaining b.
        store.removeServer(id("c"))
        store.removeServer(id("a"))
        assertEquals(listOf("b"), names())
        assertEquals(id("b"), store.activeId())
        // c left the subscription, so its hidden mark goes; it shows again when it comes back.
        store.applySubscription(listOf(link("b")))
        store.applySubscription(listOf(link("c")))
        assertEquals(listOf("b", "c"), names())
    }

    @Test
    fun freshPinLeadsElseSubscriptionOrderThenManual() {
        // With no pin set, any time counts as fresh.
        assertTrue(store.activePinIsFresh(1, Long.MAX_VALUE))
        store.addLink(link("m"))
        store.applySubscription(listOf(link("s2"), link("s1")))
        // Moving the clock makes setActiveId stamp 10000.
        store.now = { 10_000L }
        store.setActiveId(id("s1"))
        assertEquals(10_000L, store.activeSetAt())
        // The first argument is hours. One hour is 3,600,000 ms, so the pin is fresh up to
        // 3,599,999 ms after it was set and stale at exactly one hour.
        assertTrue(store.activePinIsFresh(1, 10_000L + 3_599_999))
        assertFalse(store.activePinIsFresh(1, 10_000L + 3_600_000))
        // 720 hours keeps the same pin fresh, and 0 hours never lets it go stale.
        assertTrue(store.activePinIsFresh(720, 10_000L + 3_600_000))
        assertTrue(store.activePinIsFresh(0, Long.MAX_VALUE))
        // While fresh, the pinned s1 leads and the rest follow as m, s2. Once stale, the order is
        // subscription order s2, s1, then manual m.
        assertEquals(listOf("s1", "m", "s2"), store.serversForConnect(1, 10_000L).map { it.name })
        assertEquals(listOf("s2", "s1", "m"), store.serversForConnect(1, 10_000L + 3_600_000).map { it.name })
    }

    @Test
    fun reachCopyServesOnlyItsNetworkUntilTtl() {
        val rows = mapOf("a" to 10, "b" to 20)
        // Reach is stored per network name with its save time. Each network keeps its own copy.
        store.saveReach(rows, "wifi", 1_000L)
        store.saveReach(emptyMap(), "cell", 1_000L)
        // Reach lives 1,800,000 ms: returned at 1,799,999 ms after saving, empty at exactly that
        // age.
        assertEquals(rows, store.reachMeasured("wifi", 1_000L + 1_799_999))
        assertEquals(emptyMap<String, Int>(), store.reachMeasured("wifi", 1_000L + 1_800_000))
        // The cell save was empty, so cell reads empty. reachAnyNetwork still returns the
        // non-empty wifi copy.
        assertEquals(emptyMap<String, Int>(), store.reachMeasured("cell", 1_000L))
        assertEquals(rows, store.reachAnyNetwork(1_000L))
        // An empty network name is a network of its own.
        store.saveReach(mapOf("c" to 5), "", 1_000L)
        assertEquals(mapOf("c" to 5), store.reachMeasured("", 1_000L))
    }

    @Test
    fun variantPerNetworkFallsBackToTheServersLast() {
        // A value containing = is stored and read back unchanged.
        store.rememberVariant("s", "k=1", "wifi")
        store.rememberVariant("s", "k2", "cell")
        assertEquals("k=1", store.rememberedVariant("s", "wifi"))
        // An unknown network such as lte falls back to the server's last remembered variant, k2
        // from cell. The same holds with no network given.
        assertEquals("k2", store.rememberedVariant("s", "lte"))
        assertEquals("k2", store.rememberedVariant("s"))
        assertNull(store.rememberedVariant("t", "wifi"))
    }

    @Test
    fun goodHereKeepsOneRowPerNetworkForTheNewest20() {
        store.rememberGoodHere("a", "wifi", 0L)
        // b replaces a, since each network keeps one row.
        store.rememberGoodHere("b", "wifi", 1_000L)
        // The third argument is hours. b, saved at 1000, is returned up to 1000 + 3,600,000
        // inclusive and gone 1 ms later. 0 hours returns nothing.
        assertEquals("b", store.goodHere("wifi", 1_000L + 3_600_000, 1))
        assertNull(store.goodHere("wifi", 1_000L + 3_600_001, 1))
        assertNull(store.goodHere("wifi", 1_000L, 0))
        // Twenty more networks with times 1001 to 1020 push wifi (time 1000) out of the newest 20,
        // while net1 stays.
        for (n in 1..20) store.rememberGoodHere("s$n", "net$n", 1_000L + n)
        assertNull(store.goodHere("wifi", 1_000L, 1))
        assertEquals("s1", store.goodHere("net1", 1_000L, 1))
    }

    @Test
    fun altPortsFirstPerNetwork() {
        // The flag is kept per network. Turning wifi off leaves cell on, and clearPreferAltPorts
        // resets every network.
        store.setPreferAltPorts(true, "wifi")
        store.setPreferAltPorts(true, "cell")
        store.setPreferAltPorts(false, "wifi")
        assertFalse(store.preferAltPorts("wifi"))
        assertTrue(store.preferAltPorts("cell"))
        store.clearPreferAltPorts()
        assertFalse(store.preferAltPorts("cell"))
    }

    @Test
    fun remoteTemplatesNeverGoBackInVersion() {
        // With nothing saved, the templates count as stale and channelLinks falls back to
        // BuiltinChannels with the key filled in.
        assertTrue(store.remoteChannelsAreStale(0L))
        assertEquals(BuiltinChannels.links("K"), store.channelLinks("K"))
        // Every __KEY__ in a template is replaced, hence t5 K K. Version 4 is older and is
        // dropped. Version 6 carries no templates and changes nothing either.
        store.saveRemoteChannels(5, listOf("t5 __KEY__ __KEY__"), 1_000L, """{"mtu":1400}""")
        store.saveRemoteChannels(4, listOf("t4"), 2_000L, "{}")
        store.saveRemoteChannels(6, emptyList(), 2_000L, "{}")
        assertEquals(listOf("t5 K K"), store.channelLinks("K"))
        assertEquals(1400, store.remoteSettings().mtu)
        // The same version is accepted again and replaces the templates. Omitting settings keeps
        // the saved mtu of 1400.
        store.saveRemoteChannels(5, listOf("t5b"), 3_000L)
        assertEquals(listOf("t5b"), store.remoteChannels())
        assertEquals(1400, store.remoteSettings().mtu)
        // Staleness counts from the last save at 3000: still fresh at exactly one hour, stale 1 ms
        // later.
        assertFalse(store.remoteChannelsAreStale(3_000L + 3_600_000))
        assertTrue(store.remoteChannelsAreStale(3_000L + 3_600_001))
    }

    @Test
    fun observedSpeedKeepsTheBestFreshSampleWithEnoughBytes() {
        // Samples below OBSERVED_MIN_BYTES are ignored, and records older than OBSERVED_FRESH_MS
        // are not returned.
        val big = Store.OBSERVED_MIN_BYTES
        val week = Store.OBSERVED_FRESH_MS
        store.rememberObserved("s", "wifi", 100, big, nowMs = 0L)
        // A fresh slower sample of 50 does not replace the 100.
        store.rememberObserved("s", "wifi", 50, big, nowMs = 1L)
        // t falls one byte short of the minimum and is never kept. u is on cell, so it is absent
        // from the wifi map.
        store.rememberObserved("t", "wifi", 900, big - 1, nowMs = 0L)
        store.rememberObserved("u", "cell", 70, big, nowMs = 0L)
        assertEquals(mapOf("s" to 100L), store.observedSpeeds("wifi", week))
        // The record from time 0 is still returned at age week and dropped at week + 1.
        assertEquals(emptyMap<String, Long>(), store.observedSpeeds("wifi", week + 1))
        // A stale record gives way even to a slower sample; a fresh one only to a faster.
        store.rememberObserved("s", "wifi", 10, big, nowMs = week + 1)
        assertEquals(mapOf("s" to 10L), store.observedSpeeds("wifi", week + 1))
        // 20 is faster than the fresh 10, so it replaces it.
        store.rememberObserved("s", "wifi", 20, big, nowMs = week + 2)
        assertEquals(mapOf("s" to 20L), store.observedSpeeds("wifi", week + 2))
    }

    @Test
    fun clearAccessKeyForgetsWhatCameWithIt() {
        // Key, expiry, rejection flag, subscription URL, a hidden subscription row, a manual
        // server and a remembered variant all get set before the clear.
        store.setAccessKey("k")
        store.setExpireUnix(99)
        store.setKeyRejected(true)
        store.setSubscriptionUrl("https://h.example/sub")
        store.applySubscription(listOf(link("c"), link("d")))
        store.removeServer(id("c"))
        store.addLink(link("m"))
        store.rememberVariant(id("d"), "v", "wifi")
        store.clearAccessKey()
        assertNull(store.accessKey())
        assertEquals(0L, store.expireUnix())
        assertFalse(store.keyRejected())
        assertEquals("", store.subscriptionUrl())
        // Manual servers go too, so the list is empty and no server is active.
        assertEquals(emptyList<String>(), names())
        assertNull(store.activeId())
        assertNull(store.rememberedVariant(id("d"), "wifi"))
        // The hidden mark on c was cleared as well, so c shows when the subscription brings it
        // back.
        store.applySubscription(listOf(link("c")))
        assertEquals(listOf("c"), names())
    }
}
