package app.sollara

import androidx.lifecycle.ViewModelProvider
import app.sollara.core.Store

/**
 * Robolectric gives each test a new application, while Store and the default ViewModel factory
 * keep the first one for the whole process.
 */
fun forgetStore() {
    Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
