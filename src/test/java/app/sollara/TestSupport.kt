/*
 * Helpers shared by the Robolectric tests: one clears process-wide singletons between tests, the
 * other drives the main looper until a condition holds or time runs out.
 */
package app.sollara

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import app.sollara.core.Store
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new application, while Store and the default ViewModel factory
 * keep the first one for the whole process.
 */
fun forgetStore() {
    // Reflection clears the static field so that the next access is not tied to the previous
    // test's application.
    Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/**
 * The app's coroutines resume on the main looper, which Robolectric runs only when asked: it is run
 * between the checks of [ok] (not inside compose's waitUntil, where a frame may be half laid out).
 */
fun runMainUntil(seconds: Int = 60, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // Idling runs every task already queued on the main looper. ok() is checked after each
        // pass and the deadline only after a failed check, so a condition met on the last pass
        // still returns.
        shadowOf(Looper.getMainLooper()).idle()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "not done after $seconds s" }
        Thread.sleep(20)
    }
}
