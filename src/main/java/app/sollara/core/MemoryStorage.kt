/*
 * Holds values in a HashMap only while the object lives; setting null removes the key.
 */
package app.sollara.core

class MemoryStorage : KeyValueStorage {
    private val dict = HashMap<String, String>()
    override fun string(key: String): String? = dict[key]
    override fun set(key: String, value: String?) {
        if (value == null) dict.remove(key) else dict[key] = value
    }
}
