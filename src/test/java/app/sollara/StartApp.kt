/*
 * Launches MainActivity under Robolectric on a 360×640 dp screen with native graphics, saves what
 * the window draws to target/start.png and prints every text on screen, so a start can be
 * inspected without a device. StandIn.start() runs before the activity launches. Both the picture
 * and the text dump wait until the UI has gone idle.
 */
package app.sollara

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sollara.stubs.StandIn
import app.sollara.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Запуск приложения в его хозяине (Robolectric) с подменной сетью: `mvn -B -Pstart test`. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    /**
     * An empty rule does not start an activity itself, so the compose content it queries comes
     * from the scenario launched in start().
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIn.start()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The session check and the channel list run at launch; they settle within the idle wait.
        compose.waitForIdle()
        val png = File("target/start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size, so the picture covers the whole
            // window at the configured qualifiers. NATIVE graphics mode makes the draw produce
            // real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The unmerged tree lists each text node on its own. A node holding several text values
        // contributes all of them, in order.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("screen: ${png.absolutePath}")
        texts.forEach { println("screen text: $it") }
    }
}
