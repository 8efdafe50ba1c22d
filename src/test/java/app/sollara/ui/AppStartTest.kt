/*
 * Launches MainActivity from different stored states and checks which screen appears. A cleared
 * store shows key entry, a stored key shows the main screen, and picking a language from the globe
 * sheet rebuilds the screen in that language and back again. The first test also resolves
 * committed resources by id, among them a plural and the theme's window background, so a resource
 * that is renamed or dropped fails here.
 */
package app.sollara.ui

import android.content.Context
import android.util.TypedValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.R
import app.sollara.core.Store
import app.sollara.forgetStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * A key or language left in the store by another test would change the first screen, so the
     * store is cleared before each test.
     */
    @Before fun clean() = forgetStore()

    @Test
    fun cleanInstallShowsKeyEntryAndCommittedIdsResolve() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Sollara").assertExists()
        compose.onNodeWithText("Already have access?").assertExists()
        compose.onNodeWithText("Sign in").assertExists()
        assertEquals("Sollara", ctx.getString(R.string.app_name))
        // A quantity of 3 selects the plural form, and the same 3 fills its placeholder.
        assertEquals("3 days left", ctx.resources.getQuantityString(R.plurals.days_left, 3, 3))
        val bg = TypedValue()
        ctx.setTheme(R.style.Theme_Vega)
        // With resolveRefs set to true, bg.data receives the colour value itself, and that value
        // must equal the named colour.
        ctx.theme.resolveAttribute(android.R.attr.windowBackground, bg, true)
        assertEquals(ctx.getColor(R.color.window_bg), bg.data)
    }

    @Test
    fun storedWorkingKeyShowsMainScreen() {
        Store.of(ctx).setAccessKey("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Tap the moon to connect").assertExists()
    }

    @Test
    fun pickedLanguageRecreatesTheScreenInIt() {
        ActivityScenario.launch(MainActivity::class.java)
        // The globe opens the language sheet. After each choice, waitForIdle lets the rebuilt
        // screen settle before its text is checked.
        compose.onNodeWithText("🌐").performClick()
        compose.onNodeWithText("Русский").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("🌐").performClick()
        compose.onNodeWithText("English").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Sign in").assertExists()
    }
}
