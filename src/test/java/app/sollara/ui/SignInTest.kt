/*
 * Walks through sign-in with a login and a code in the UI against StandIn, reading each issued
 * code with StandIn.lastCode. A rule chain clears the store and starts StandIn before the activity
 * launches. askCode and enterCode drive the two steps, and tapAndWait holds until the expected
 * text shows and the "one moment" text is gone, so each request has finished before the next step.
 * The tests check a sign-in with its stored key, expiry and countries, a sign-out that revokes the
 * token, and each failure message from an unknown login to a network error.
 */
package app.sollara.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.R
import app.sollara.core.Account
import app.sollara.core.Store
import app.sollara.forgetStore
import app.sollara.runMainUntil
import app.sollara.stubs.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Вход по логину и коду против подставного бэкенда: успех, выход и каждая ошибка. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // A clean install and a running stand-in come before the activity.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { forgetStore(); StandIn.start() }
    }).around(compose)

    private val demo = StandIn.accounts.first()

    private fun text(id: Int) = compose.activity.getString(id)

    /**
     * True if at least one node has exactly that text. Unlike onNode, zero matches is an answer
     * here rather than a failure.
     */
    private fun shown(id: Int) = compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty()

    // The login screen lies over the key-entry screen, so its own "enter" button is the last one.
    // The default screen is short: the node is scrolled into view first.
    private fun click(id: Int) = compose.onAllNodesWithText(text(id)).onLast().performScrollTo().performClick()

    /**
     * Compose is idled on each poll, so pending recompositions land before the condition is read.
     */
    private fun until(ok: () -> Boolean) = runMainUntil { compose.waitForIdle(); ok() }

    /** Tap, then wait until the request is over and [id] shows. */
    private fun tapAndWait(tap: Int, id: Int) {
        click(tap)
        compose.waitForIdle()
        until { shown(id) && !shown(R.string.one_moment) }
    }

    private fun askCode(login: String) {
        click(R.string.enter)
        // The only text field at this step takes the login.
        compose.onNode(hasSetTextAction()).performTextInput(login)
        tapAndWait(R.string.get_code, R.string.code_sent_where)
    }

    private fun enterCode(code: String, expect: Int) {
        // The last text field is the code field. It is cleared first, so a code left from the
        // previous try does not prefix the new one.
        compose.onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput(code) }
        tapAndWait(R.string.enter, expect)
    }

    @Test
    fun signInLandsOnMainScreenWithAccessAndSignOutRevokesIt() {
        askCode(demo.login)
        enterCode(StandIn.lastCode(demo.login)!!, R.string.toast_signed_in)
        compose.onNodeWithText(text(R.string.card_access)).assertExists()
        val store = Store.of(compose.activity)
        val names = demo.nodes.map { it.name }
        // The server list arrives through a background refresh, so it is polled for rather than
        // asserted at once.
        until { store.servers().map { it.name }.containsAll(names) }
        assertEquals(demo.key, store.accessKey())
        assertEquals(demo.expireUnix, store.expireUnix())
        assertEquals(listOf("NL", "DE"), store.knownCountries())

        // The token is kept before sign-out so it can be checked against the server afterwards,
        // where it must then be Invalid.
        val token = store.sessionToken()
        compose.onNodeWithText("•••").performClick()
        compose.onNodeWithText(text(R.string.menu_account)).performClick()
        compose.onNode(hasText(demo.login)).assertExists()
        click(R.string.logout)
        compose.onAllNodesWithText(text(R.string.logout)).onLast().performClick()   // the dialog's confirm
        until { shown(R.string.already_have) }
        assertEquals("", store.sessionToken())
        assertTrue(runBlocking { Account.check(token) } is Account.SessionState.Invalid)
    }

    @Test
    fun eachSignInFailureShowsItsMessage() {
        askCode("nobody@mail.example")
        enterCode("123456", R.string.err_no_account)
        compose.onNodeWithText("‹ " + text(R.string.back)).performScrollTo().performClick()

        askCode(demo.login)
        // Every digit shifted, so it never matches the code issued.
        val wrong = StandIn.lastCode(demo.login)!!.map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        // MAX_TRIES wrong codes each show the bad-code message; the next one, past the limit,
        // shows too many tries.
        repeat(StandIn.MAX_TRIES) { enterCode(wrong, R.string.err_bad_code) }
        enterCode(wrong, R.string.err_too_many)

        val old = StandIn.lastCode(demo.login)
        click(R.string.resend)
        // Waits until a new code has been issued and the request has finished.
        until { StandIn.lastCode(demo.login) != old && !shown(R.string.one_moment) }
        // Ages the issued code, so entering it now gives the expired-code message.
        StandIn.expireCodes()
        enterCode(StandIn.lastCode(demo.login)!!, R.string.err_expired_code)

        // With the backend stopped, the resend request fails with the network error.
        StandIn.stop()
        tapAndWait(R.string.resend, R.string.err_network)
    }
}
