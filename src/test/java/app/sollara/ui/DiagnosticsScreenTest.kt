/*
 * Opens each sheet of the main screen and runs the diagnostics screen against the StandIn network.
 * A rule chain starts StandIn and stores a key before the activity rule launches MainActivity,
 * then clears the session and the plain-DNS switch afterwards. Helpers open a sheet from the menu
 * or the globe and check whether any node's text contains a given string. The diagnostics test
 * waits for one timing line per self-check target, checks that a server refresh shows its new log
 * line, and checks that the plain-DNS switch reaches the store.
 */
package app.sollara.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.R
import app.sollara.core.Diag
import app.sollara.core.Store
import app.sollara.runMainUntil
import app.sollara.stubs.StandIn
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Листы главного экрана и экран диагностики против подставной сети. */
@RunWith(AndroidJUnit4::class)
class DiagnosticsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The stand-in and a stored key come before the activity, so the app opens on the main screen
    // and its subscription refresh reaches an account the stand-in knows. The store outlives the
    // test in this JVM, so what the test left in it is cleared afterwards.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            StandIn.start()
            store().setAccessKey(KEY)
        }

        // Runs after the activity rule has finished with the activity.
        override fun after() = store().run { clearSession(); setPlainDns(false) }
    }).around(compose)

    /**
     * Asked for afresh from the application context, since before() runs ahead of any activity.
     */
    private fun store() = Store.of(ApplicationProvider.getApplicationContext())

    private fun text(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)

    /** Открывает лист из пункта меню; null — глобус. */
    private fun open(item: Int?) {
        if (item == null) {
            compose.onNodeWithText("🌐").performClick()
        } else {
            compose.onNodeWithText("•••").performClick()
            compose.onNodeWithText(text(item)).performClick()
        }
    }

    /**
     * Matches a substring across all text values of a node, so a log line shown inside a longer
     * text still counts.
     */
    private fun shown(s: String) = compose.onAllNodes(SemanticsMatcher("text $s") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { s in it.text }
    }).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun sheetsOpenFromMainScreenAndCloseWithBackAndWithClose() {
        // Pairs of menu item and expected sheet title. Null opens the language sheet from the
        // globe, and the account sheet is titled with the same string as its menu item.
        val sheets = listOf(null to R.string.language, R.string.menu_account to R.string.menu_account,
            R.string.menu_server to R.string.picker_title, R.string.menu_diag to R.string.diag_title)
        for ((item, title) in sheets) {
            open(item)
            compose.onNodeWithText(text(title)).assertExists()
            // Back must run on the UI thread. The sheet is then reopened and closed again with its
            // own close button, so both ways out are checked.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(text(title)).assertDoesNotExist()
            open(item)
            compose.onNodeWithText(text(R.string.close)).performClick()
            compose.onNodeWithText(text(title)).assertDoesNotExist()
        }
    }

    @Test
    fun diagnosticsTimesEachSiteRefreshesServersWithLogAndSavesSwitch() {
        open(R.string.menu_diag)
        compose.onNodeWithText(text(R.string.check_run)).performScrollTo().performClick()
        // The timing pattern comes from the string itself, so its wording may change.
        val ok = Regex(Regex.escape(text(R.string.check_ok_ms, 999)).replace("999", "\\E\\d+\\Q"))
        val timed = SemanticsMatcher("timing") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { ok.matches(it.text) }
        }
        val targets = SelfCheck.targets(compose.activity).size
        // Waits until every target shows a timing; a target that fails never matches, so the wait
        // then runs out.
        runMainUntil {
            compose.onAllNodes(timed, useUnmergedTree = true).fetchSemanticsNodes().size == targets
        }

        // Lines already in the log before the tap are remembered, so the first new line can be
        // found.
        val before = Diag.shared.text().lines().toSet()
        compose.onNodeWithText(text(R.string.refresh_servers)).performScrollTo().performClick()
        runMainUntil(30) { shown(text(R.string.toast_servers_updated)) }
        // The first line logged after the tap belongs to the refresh, so the captured log holds it.
        assertTrue(shown(Diag.shared.text().lines().first { it !in before }))

        compose.onNodeWithText(text(R.string.plaindns_title)).performScrollTo().performClick()
        // A tap on the title row toggles the switch, and the new value is in the store right away.
        assertTrue(store().plainDns())
    }

    private companion object {
        const val KEY = "5b1f2d6e-8c1a-4e2b-9f3d-1a2b3c4d5e6f"
    }
}
