/*
 * Runs the app's model and core objects against the StandIn backend without any screen. The cases
 * are a session revoked on the server, a key the server refuses, a channel list whose signature
 * fails, and diagnostic reports sent online and queued offline. Each test starts from a cleared
 * store and a running backend, and the results are read from AppModel's flows and from the store
 * the model writes.
 */
package app.sollara.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.R
import app.sollara.core.Account
import app.sollara.core.BuiltinChannels
import app.sollara.core.DiagReport
import app.sollara.core.RemoteChannels
import app.sollara.core.Store
import app.sollara.forgetStore
import app.sollara.runMainUntil
import app.sollara.stubs.StandIn
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Сессия, подписка, список каналов и отчёты против подставного бэкенда, через AppModel. */
@RunWith(AndroidJUnit4::class)
class BackEndTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val demo = StandIn.accounts.first()
    /**
     * lateinit because the store must be taken after forgetStore() has run in clean().
     */
    private lateinit var store: Store

    @Before
    fun clean() {
        forgetStore()
        StandIn.start()
        store = Store.of(app)
    }

    @Test
    fun sessionRevokedAtTheServerSendsTheAppBackToKeyEntryAtLaunch() {
        val s = runBlocking {
            Account.requestCode(demo.login)
            // The session is logged out right after verification, so the token stored below is
            // already invalid on the server.
            Account.verify(demo.login, StandIn.lastCode(demo.login)!!).getOrThrow().also { Account.logout(it.token) }
        }
        store.setSession(s.token, s.login)
        store.setAccessKey(s.key)
        val model = AppModel(app)
        // Phase starts at ACTIVATED straight from the stored key. Only when the session check
        // answers does it drop to NEEDS_KEY and clear the token.
        assertEquals(AppModel.Phase.ACTIVATED, model.phase.value)
        runMainUntil { model.phase.value == AppModel.Phase.NEEDS_KEY }
        assertEquals("", store.sessionToken())
    }

    @Test
    fun keyTheServerRefusesIsRejectedAndRefreshSaysSo() {
        val model = AppModel(app)
        runBlocking {
            // refreshInBackground = false keeps the work inside runBlocking, so the rejection is
            // stored before the asserts read it.
            model.applyKey(UUID.randomUUID().toString(), refreshInBackground = false)
            model.refreshServers()
        }
        assertTrue(store.keyRejected())
        assertEquals(app.getString(R.string.toast_key_expired), model.toast.value)
    }

    @Test
    fun channelListSignedWithAnotherKeyIsRefusedAndBuiltinTemplatesStay() {
        val log = mutableListOf<String>()
        // Both mirrors and all six DoH answers arrive and fail the signature check.
        assertNull(runBlocking { RemoteChannels.fetch { synchronized(log) { log += it } } })
        // 8 = 2 mirrors + 6 DoH answers, each logging the signature failure once.
        assertEquals(8, log.count { "подпись не сошлась" in it })

        val model = AppModel(app)
        runBlocking { model.applyKey(demo.key, refreshInBackground = false) }
        assertFalse(runBlocking { model.refreshChannelList() })
        assertTrue(store.remoteChannels().isEmpty())
        // With no verified remote list, the stored links are exactly the built-in templates for
        // the key.
        assertEquals(BuiltinChannels.links(demo.key), store.links())
    }

    @Test
    fun reportReachesDiagAndOneSentOfflineWaitsForTheNextFlush() {
        // Rate limits are process-wide and other tests may have used them.
        for (f in listOf("lastSent", "lastRoutine")) {
            // Reflection zeroes the static timestamps on DiagReport, so neither rate limit blocks
            // these sends.
            DiagReport::class.java.getDeclaredField(f).apply { isAccessible = true }.setLong(null, 0L)
        }
        StandIn.reports.clear()
        DiagReport.send("online", store, "2.3.3", "wifi")
        runMainUntil { StandIn.reports.any { JSONObject(it).optString("event") == "online" } }

        StandIn.stop()
        // With the backend stopped, the routine send fails and the report is kept in the store's
        // queue.
        DiagReport.send("offline", store, "2.3.3", "wifi", routine = true)
        runMainUntil { store.diagQueue().size == 1 }
        StandIn.start()
        DiagReport.flush(store)
        runMainUntil { store.diagQueue().isEmpty() }
        val last = JSONObject(StandIn.reports.last())
        assertEquals("offline", last.getString("event"))
        // A queued report is marked as delayed when a later flush delivers it.
        assertTrue(last.getBoolean("delayed"))
    }
}
