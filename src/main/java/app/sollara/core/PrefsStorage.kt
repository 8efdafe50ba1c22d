/*
 * Stores strings in one SharedPreferences file; string returns null for an absent key, and setting
 * null removes the key.
 */
package app.sollara.core

import android.content.Context
import android.content.SharedPreferences

/** Android's [KeyValueStorage]: the app's "vega" SharedPreferences file.
 * Writes commit synchronously. */
class PrefsStorage(private val prefs: SharedPreferences) : KeyValueStorage {
    constructor(context: Context) : this(context.getSharedPreferences("vega", Context.MODE_PRIVATE))

    override fun string(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        with(prefs.edit()) {
            if (value == null) remove(key) else putString(key, value)
            // commit blocks until the write is stored, so set waits on storage.
            commit()
        }
    }
}
