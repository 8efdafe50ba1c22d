package app.sollara.core

/**
 * The app's tiny string key/value store. [PrefsStorage] backs it with
 * SharedPreferences; [MemoryStorage] keeps it in memory.
 */
interface KeyValueStorage {
    /**
     * A null result means the key is absent; setting null removes it.
     */
    fun string(key: String): String?
    fun set(key: String, value: String?)
}
