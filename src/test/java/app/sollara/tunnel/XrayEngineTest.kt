/*
 * Exercises the shared engine directly, on a TUN descriptor built with Robolectric's VpnService
 * builder. A working node must start with no error, count traffic and stop. A host listed in
 * StandIn.downNodes must make start return a reason, and must make the delay probe return -1 with
 * an error recorded. Each test closes its descriptor, and teardown stops the engine and StandIn so
 * the shared instance is idle for the next test.
 */
package app.sollara.tunnel

import android.content.Context
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.core.ServerConfig
import app.sollara.core.XrayConfig
import app.sollara.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class XrayEngineTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val engine = XrayEngine.shared
    // A node that the stand-in's first account hands out.
    private val config = XrayConfig.build(
        ServerConfig("nl1", "Vega-NL-1", "vless", "nl1.node.example", 443, uuid = "5b1f2d6e-8c1a-4e2b-9f3d-1a2b3c4d5e6f")
    )

    /**
     * A /24 on the engine's TUN address with a default route; establish() is asserted non-null.
     */
    private fun tun() = VpnService().Builder().addAddress(XrayEngine.TUN_IPV4, 24).addRoute("0.0.0.0", 0).establish()!!

    @Before fun up() = StandIn.start()

    @After fun down() {
        engine.stop()
        StandIn.downNodes.clear()
        StandIn.stop()
    }

    @Test
    fun tunnelUpCountsTrafficThroughHttpInboundAndStops() {
        val tun = tun()
        // start returns null on success and a non-null reason on failure, as the second test
        // relies on.
        assertNull(engine.start(ctx, config, tun, XrayConfig.defaultMTU))
        assertTrue(engine.running && engine.isRunning())
        val before = engine.refreshTraffic()
        assertNotEquals(-1L, engine.httpViaCore("https://www.gstatic.com/generate_204"))
        val after = engine.refreshTraffic()
        // refreshTraffic returns a pair of counts, and both sides must grow after one request.
        assertTrue("$before -> $after", after.first > before.first && after.second > before.second)
        engine.stop()
        assertFalse(engine.isRunning())
        tun.close()
    }

    @Test
    fun downNodeGivesReasonAndFailedProbe() {
        StandIn.downNodes += "nl1.node.example"
        val tun = tun()
        assertNotNull(engine.start(ctx, config, tun, XrayConfig.defaultMTU))
        assertFalse(engine.running)
        // -1 marks a failed probe, and lastProbeError then holds a non-empty cause.
        assertEquals(-1L, XrayEngine.measureOutboundDelayCapped(ctx, config))
        assertTrue(XrayEngine.lastProbeError.isNotEmpty())
        tun.close()
    }
}
