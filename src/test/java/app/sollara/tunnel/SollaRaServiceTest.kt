/*
 * Drives the VPN service end to end under Robolectric. The moon button, the quick-settings tile
 * and the boot receiver each send a start intent, deliver() hands that intent to one
 * ServiceController, and the tests then poll TunnelState for the server that connected. Setup
 * gives the default network wifi with internet and grants VPN consent. Teardown destroys the
 * service and resets the process-wide singletons (TunnelState, StandIn.downNodes, BadRoutes),
 * because they outlive each test in the JVM. The tests check traffic, a country switch, a search
 * where every node is down, the boot rules and a settled change of network.
 */
package app.sollara.tunnel

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.R
import app.sollara.core.Account
import app.sollara.core.BadRoutes
import app.sollara.core.Store
import app.sollara.core.Subscription
import app.sollara.core.VegaAPI
import app.sollara.forgetStore
import app.sollara.runMainUntil
import app.sollara.stubs.StandIn
import app.sollara.ui.MainActivity
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** Туннель от луны, плитки и загрузки против подменной сети: подключение, трафик, смена страны, отказы. */
@RunWith(AndroidJUnit4::class)
class SollaRaServiceTest {
    /**
     * An empty rule: each test launches its activity through ActivityScenario, and the rule only
     * finds that activity's Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val demo = StandIn.accounts.first()
    /**
     * A getter, not a stored value, so each use asks Store.of afresh after forgetStore() has
     * cleared the store in setup.
     */
    private val store get() = Store.of(app)
    /**
     * Null until the first deliver(). Later deliveries reuse the same controller, so one service
     * instance receives every command, and down() destroys that instance.
     */
    private var service: ServiceController<SollaRaService>? = null

    @Before fun up() {
        // Every test starts from an empty store and a running StandIn backend.
        forgetStore()
        StandIn.start()
        // Robolectric's default network has no internet capability; the phone here is on wifi.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // VPN consent is given (Robolectric's default is a pending consent dialog).
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun down() {
        // The service is destroyed only if the test delivered to it. The resets that follow keep
        // down hosts, bad routes, a connected status or an old error from reaching the next test.
        service?.destroy()
        StandIn.downNodes.clear()
        BadRoutes.shared.clear()
        TunnelState.status.value = TunnelStatus()
        TunnelState.lastError.value = null
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The system's part: the next intent sent to the service is delivered to it. */
    private fun deliver() {
        // Takes the oldest started-service intent off the shadow's queue; the !! on its component
        // fails if the app sent none, so each deliver() must follow something that starts the
        // service.
        val intent = shadowOf(app).nextStartedService
        assertEquals(SollaRaService::class.java.name, intent.component!!.className)
        // The first delivery builds and creates the service with start id 1. Later deliveries push
        // the new intent into the same instance with start id 2, as the system does for a second
        // command.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(SollaRaService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls the main looper until the status is connected to exactly this server name, so a
     * connection to any other node does not satisfy it.
     */
    private fun waitConnected(name: String) = runMainUntil {
        TunnelState.status.value.run { state == "connected" && serverName == name }
    }

    private fun titleOfNotification(): String? {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Reads the title of the most recently posted notification, or null when none has been
        // posted.
        return shadowOf(nm).allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    }

    /** A key with the account's servers installed, as the app's refresh leaves it. */
    private fun keyWithServers(a: StandIn.Entry = demo) {
        val url = VegaAPI.subscriptionURL(a.key)
        store.setAccessKey(a.key)
        store.setSubscriptionUrl(url)
        // runBlocking keeps the fetch on the test thread, so the links are in the store before the
        // test starts the service.
        store.applySubscription(runBlocking { Subscription.fetch(url) }.links)
    }

    @Test
    fun moonConnectsCountsTrafficFollowsPickedCountryAndDisconnects() {
        // Signed in: the stored session is checked at launch and its key applied.
        val session = runBlocking {
            Account.requestCode(demo.login)
            // A real session through the code flow: the code is read back from StandIn.lastCode,
            // and getOrThrow fails the test if verification is refused.
            Account.verify(demo.login, StandIn.lastCode(demo.login)!!).getOrThrow()
        }
        store.setSession(session.token, session.login)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until the launch check of the stored session has applied the account's key.
        runMainUntil { store.accessKey() == demo.key }
        compose.onNodeWithContentDescription(text(R.string.hint_tap_moon)).performClick()
        deliver()
        // The service refreshes the stale list; the silent built-in servers are measured behind the nodes.
        waitConnected("Vega-NL-1")
        compose.onNodeWithText(text(R.string.status_connected)).assertExists()
        assertEquals(text(R.string.notif_connected, "Vega-NL-1"), titleOfNotification())
        assertTrue(store.wantsOn())

        // A request through the running core must return a positive result. The shorter wait that
        // follows needs both uplink and downlink counters to move past zero.
        assertTrue(XrayEngine.shared.httpViaCore("https://www.gstatic.com/generate_204") > 0)
        runMainUntil(5) { TunnelState.status.value.run { uplink > 0 && downlink > 0 } }

        compose.onNodeWithText("•••").performClick()
        compose.onNodeWithText(text(R.string.menu_server)).performClick()
        compose.onNodeWithText("Germany").performClick()
        deliver()
        waitConnected("Vega-DE-1")
        // Picking a country is also stored as the preferred country, not only applied to this
        // connection.
        assertEquals("DE", store.preferredCountry())
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        // The disconnect control is found by its content description, and it goes through the
        // service like every other command.
        compose.onNodeWithContentDescription(text(R.string.notif_disconnect)).performClick()
        deliver()
        compose.onNodeWithText(text(R.string.status_disconnected)).assertExists()
        assertEquals("disconnected", TunnelState.status.value.state)
        assertFalse(store.wantsOn())
        assertFalse(XrayEngine.shared.isRunning())
        // The moon's 8 s start check does not read the person's own stop as a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        compose.onNodeWithText(text(R.string.e_system_no_tunnel)).assertDoesNotExist()
    }

    @Test
    fun everyNodeDownEndsInNoneWorkedOnTheMainScreen() {
        // The account with one node keeps the search short: its six ports each hold until timeout.
        val one = StandIn.accounts.first { it.nodes.size == 1 }
        keyWithServers(one)
        // Every host of that account is marked down, so every attempt fails. The 120 passed to
        // runMainUntil leaves room for the whole search to run out.
        StandIn.downNodes += one.nodes.map { it.host }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription(text(R.string.hint_tap_moon)).performClick()
        deliver()
        runMainUntil(120) { compose.onAllNodesWithText(text(R.string.e_none_worked)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("disconnected", TunnelState.status.value.state)
        // wantsOn stays true after the failed search: the wish to be connected is kept even though
        // nothing came up.
        assertTrue(store.wantsOn())
    }

    @Test
    fun tileAndBootStartTheTunnel() {
        keyWithServers()
        // The tile's onClick is called directly; it must leave a start intent in the queue for
        // deliver().
        Robolectric.buildService(VegaTileService::class.java).create().get().onClick()
        deliver()
        waitConnected("Vega-NL-1")
        // Stopping also arrives as an intent, so it needs deliver() too; it clears wantsOn, which
        // the boot check then reads.
        SollaRaService.stop(app)
        deliver()
        // Left off by the person: boot leaves it off.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // A null here proves the receiver started nothing.
        assertNull(shadowOf(app).nextStartedService)
        store.setWantsOn(true)
        // No consent: nothing can be brought up in the background.
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        ShadowVpnService.setPrepareResult(null)
        // MY_PACKAGE_REPLACED is handled like boot: with consent given and wantsOn set, it starts
        // the service.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        deliver()
        waitConnected("Vega-NL-1")
    }

    @Test
    fun settledChangeOfTheUnderlyingNetworkRestartsTheTunnel() {
        keyWithServers()
        SollaRaService.start(app)
        deliver()
        waitConnected("Vega-NL-1")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // single() fails unless the service registered exactly one network callback.
        val netCb = shadowOf(cm).networkCallbacks.single()
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        val texts = mutableListOf<String>()
        // The Unconfined dispatcher runs the collector inline on each emission, so every passing
        // status text is recorded, including a brief restoring one.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { TunnelState.status.collect { texts += it.text } }
        val wifi = cm.activeNetwork!!
        // Wifi loses its place, then a cellular network with id 7 appears: the underlying network
        // has changed.
        netCb.onCapabilitiesChanged(wifi, caps(NetworkCapabilities.TRANSPORT_WIFI))
        netCb.onLost(wifi)
        netCb.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps(NetworkCapabilities.TRANSPORT_CELLULAR))
        shadowOf(Looper.getMainLooper()).idle()
        // The change must hold for the settle time (1 s by default) before the tunnel restarts.
        Thread.sleep(1100)
        // idleFor then runs the main-looper tasks that were scheduled within the same span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        waitConnected("Vega-NL-1")
        watch.cancel()
        // Passing the recorded texts as the message shows the whole sequence if the restoring text
        // is missing.
        assertTrue(texts.toString(), text(R.string.t_restoring) in texts)
    }
}
