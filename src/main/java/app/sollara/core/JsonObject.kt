/*
 * Builds a JSON object as an ordered list of key/value pairs, with typed put overloads that wrap
 * each value in a JsonValue. Putting a key again appends a second pair instead of replacing the
 * first.
 */
package app.sollara.core

/** Построитель JSON-объекта с сохранением порядка ключей. */
class JsonObject {
    private val pairs = ArrayList<Pair<String, JsonValue>>()

    /**
     * toList makes a snapshot, so puts made after this call do not change the returned value.
     */
    val value: JsonValue get() = JsonValue.Obj(pairs.toList())

    fun put(key: String, value: JsonValue) {
        pairs.add(key to value)
    }
    fun put(key: String, value: String) = put(key, JsonValue.Str(value))
    fun put(key: String, value: Int) = put(key, JsonValue.Num(value.toLong()))
    fun put(key: String, value: Long) = put(key, JsonValue.Num(value))
    fun put(key: String, value: Boolean) = put(key, JsonValue.Bool(value))
    /**
     * The nested object is copied at this moment, so later changes to it are not seen here.
     */
    fun put(key: String, value: JsonObject) = put(key, value.value)
    fun put(key: String, value: List<JsonValue>) = put(key, JsonValue.Arr(value))
    fun putStrings(key: String, strings: List<String>) =
        put(key, JsonValue.Arr(strings.map { JsonValue.Str(it) }))

    /** Пары ключ–значение в порядке добавления. */
    fun getPairs(): List<Pair<String, JsonValue>> = pairs

    fun encode(): String = value.encode()
}
