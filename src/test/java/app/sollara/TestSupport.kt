package app.sollara

import app.sollara.core.Store

/** Robolectric gives each test a new application, while Store keeps its first one for the process. */
fun forgetStore() {
    Store::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
