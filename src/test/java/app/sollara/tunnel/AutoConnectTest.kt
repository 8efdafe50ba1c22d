/*
 * Runs AutoConnect.findWorking against StandIn nodes and checks both the server it returns and the
 * Summary it fills in. Each test starts StandIn and takes nodes down through StandIn.downNodes,
 * sometimes from inside the progress callback so that only one attempt fails. Remote settings JSON
 * in a fresh Store sets probe timeouts and limits, and seen logs each attempt that reaches
 * progress.
 */
package app.sollara.tunnel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.core.MemoryStorage
import app.sollara.core.RealitySettings
import app.sollara.core.ServerConfig
import app.sollara.core.SplitTunnelSettings
import app.sollara.core.Store
import app.sollara.core.TlsSettings
import app.sollara.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Nodes nl1, nl2, de1, de2 are up in the stand-in unless put in [StandIn.downNodes]. */
@RunWith(AndroidJUnit4::class)
class AutoConnectTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Each progress call appends server:variant here. Attempts refused at the port never show up.
     */
    private val seen = mutableListOf<String>()
    // A fast pass of 0.5 s per probe attempt, then a second pass with the 3 s limit.
    private val fast = """{"probeFastSec":0.5,"probeHardLimitSec":3}"""

    /**
     * tls true gives the node Reality TLS. Otherwise it runs without TLS.
     */
    private fun node(id: String, tls: Boolean = false) = ServerConfig(id, "Vega-$id", "vless", "$id.node.example", 443, uuid = "u",
        tls = if (tls) TlsSettings(true, reality = RealitySettings("pbk")) else TlsSettings(false))

    /**
     * Each call gets a fresh Store holding only the given remote settings. The network check
     * answers a fixed value, and progress is logged to seen before the test's own callback runs.
     */
    private fun find(settings: String, servers: List<ServerConfig>, summary: AutoConnect.Summary, maxProbeFails: Int = 0,
                     network: Boolean = true, onProgress: (AutoConnect.Progress) -> Unit = {}) =
        AutoConnect.findWorking(ctx, Store(MemoryStorage().apply { set(Store.KEY_REMOTE_SETTINGS, settings) }), servers,
            SplitTunnelSettings(), { null }, onProgress = { seen += "${it.server.id}:${it.variant.key}"; onProgress(it) },
            summary = summary, networkAvailable = { network }, maxProbeFails = maxProbeFails)

    @Before fun up() = StandIn.start()

    @After fun down() {
        // Downed nodes are cleared so they don't carry into the next test.
        StandIn.downNodes.clear()
        StandIn.stop()
    }

    @Test
    fun silentMainPortSendsItsAltPortsAheadOfOtherServers() {
        StandIn.downNodes += "nl1.node.example"
        val s = AutoConnect.Summary()
        // nl1's main port is refused, and its alt port 8443 is tried and refused before nl2 is
        // tried at all.
        val r = find("""{"altPorts":[8443]}""", listOf(node("nl1", true), node("nl2", true)), s)!!
        assertEquals("nl2:as-is", "${r.server.id}:${r.variant.key}")
        assertEquals(listOf("Vega-nl1"), s.refusedMain)
        assertEquals(listOf("Vega-nl1:8443"), s.refusedPorts)
        assertEquals(listOf("nl2:as-is"), seen)
        assertEquals(443, s.workedPort)
    }

    @Test
    fun probeFailedInTheFastPassIsRetriedInTheSecond() {
        // The port answers; the probe that follows fails only the first time.
        val s = AutoConnect.Summary()
        val r = find(fast, listOf(node("nl1")), s) {
            // seen already holds the attempt when this runs. The first probe finds the node down
            // and the second finds it back up.
            if (seen.size == 1) StandIn.downNodes += it.server.address else StandIn.downNodes.clear()
        }!!
        assertEquals("nl1", r.server.id)
        assertEquals(listOf("nl1:as-is", "nl1:as-is"), seen)
        assertEquals(1, s.probeFails)
        assertEquals(443, s.workedPort)
    }

    @Test
    fun searchGivesUpAtTheProbeFailLimitWithoutASecondPass() {
        val s = AutoConnect.Summary()
        // Every probe fails. After two failures the limit stops the search before de1 and before
        // any second pass.
        assertNull(find(fast, listOf(node("nl1"), node("nl2"), node("de1")), s, maxProbeFails = 2) {
            StandIn.downNodes += it.server.address
        })
        assertEquals(listOf("nl1:as-is", "nl2:as-is"), seen)
        assertTrue(s.probeGaveUp)
        assertTrue(s.roundMs >= 2000)
    }

    @Test
    fun noNetworkStopsTheSearch() {
        val nodes = listOf("nl1", "nl2", "de1", "de2").map { node(it) }
        val off = AutoConnect.Summary()
        // When no network is reported, findWorking returns null and noNetwork is set.
        assertNull(find("{}", nodes, off, network = false))
        assertTrue(off.noNetwork)

        // With the stand-in gone every connect is refused at once, like a phone without a network.
        StandIn.stop()
        AutoConnect.reach("warm.node.example", 443)   // class loading must not make the first refusal slow
        val instant = AutoConnect.Summary()
        assertNull(find("{}", nodes, instant))
        // Three refusals in a row end the search as no network. The internet hosts are never
        // asked, so internetReachable stays null, and only nl1 and nl2 are listed.
        assertEquals(listOf(true, 3, null), listOf(instant.noNetwork, instant.instantFails, instant.internetReachable))
        assertEquals(listOf("Vega-nl1", "Vega-nl2"), instant.refusedMain)

        // Without the instant-failure rule, the third refusal asks the internet hosts, which are silent too.
        val inet = AutoConnect.Summary()
        // Setting noNetworkInstantFails to 0 turns the instant-failure rule off. The internet
        // hosts are then asked and found silent, so noInternet is set and internetReachable is
        // false.
        assertNull(find("""{"noNetworkInstantFails":0}""", nodes, inet))
        assertEquals(listOf(true, false), listOf(inet.noInternet, inet.internetReachable))
        assertEquals(listOf("Vega-nl1", "Vega-nl2"), inet.refusedMain)
        // None of the refused attempts reached progress in any of the three searches.
        assertTrue(seen.isEmpty())
    }
}
