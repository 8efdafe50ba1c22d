/*
 * Checks how the main screen reacts to stored access and to tunnel status, without starting the
 * service. launchWithKey stores a key and an expiry in unix seconds before launching, and
 * nextStarted waits for the activity intent the app fires and takes it off the queue. The tests
 * cover the days-left card and the moon tap once access has expired, the subscription and support
 * links, and the battery-optimisation request that follows a connection but is not repeated on the
 * next one. TunnelState is a shared singleton, so teardown resets it to the default status.
 */
package app.sollara.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.core.Store
import app.sollara.forgetStore
import app.sollara.tunnel.TunnelState
import app.sollara.tunnel.TunnelStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before fun clean() = forgetStore()
    @After fun down() { TunnelState.status.value = TunnelStatus() }

    private fun launchWithKey(expireUnix: Long): ActivityScenario<MainActivity> {
        // The expiry is stored before launch, so the first screen already reflects it.
        Store.of(app).apply {
            setAccessKey("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
            setExpireUnix(expireUnix)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performClick().also { compose.waitForIdle() }

    private fun nextStarted(): Intent {
        // waitUntil polls for up to 5000 ms. peek leaves the intent in place; nextStartedActivity
        // then removes it, so the next call sees the intent after it.
        compose.waitUntil(5000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun accessCardCountsDaysAndExpiredCardTurnsMoonTapIntoToast() {
        // Two days and one hour ahead: 2 × 86,400 + 3,600 = 176,400 s, which the card shows as "3
        // days left", so a partial day counts as a whole day.
        val scenario = launchWithKey(System.currentTimeMillis() / 1000 + 2 * 86_400 + 3600)
        compose.onNodeWithText("3 days left").assertExists()
        scenario.close()
        forgetStore()
        // A minute in the past means access has ended. The moon tap must show the message on two
        // nodes and must start no service.
        launchWithKey(System.currentTimeMillis() / 1000 - 60)
        compose.onNodeWithContentDescription("Tap the moon to connect").performClick()
        compose.onAllNodesWithText("Access has ended").assertCountEquals(2)
        assertEquals("disconnected", TunnelState.status.value.state)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun subscribeAndSupportOpenTheirLinks() {
        launchWithKey(0)
        tap("•••"); tap("Subscription")
        assertEquals("https://t.me/example_bot?start=key-0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", nextStarted().dataString)
        tap("•••"); tap("Support")
        assertEquals("mailto:support@mail.example?subject=Vega", nextStarted().dataString)
    }

    @Test
    fun batteryRequestFollowsAConnectionOnceIn72Hours() {
        launchWithKey(0)
        TunnelState.status.value = TunnelStatus(state = "connected")
        // The status is set from the test, and advancing the Compose clock by 2000 ms lets the
        // delayed request fire.
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().action)
        TunnelState.status.value = TunnelStatus()
        compose.waitForIdle()
        // A second connection straight after must not ask again; the null below shows that no
        // activity was started.
        TunnelState.status.value = TunnelStatus(state = "connected")
        compose.mainClock.advanceTimeBy(2000)
        compose.waitForIdle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
