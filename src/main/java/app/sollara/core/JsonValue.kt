/*
 * Turns a tree of JSON values into compact text with no whitespace. encode makes one buffer and
 * the private write walks the tree recursively, appending each node; string values and object keys
 * both go through writeString for escaping.
 */
package app.sollara.core

sealed class JsonValue {
    /**
     * Pairs are a list, so keys come out in the given order and duplicates are not merged.
     */
    data class Obj(val pairs: List<Pair<String, JsonValue>>) : JsonValue()
    data class Str(val v: String) : JsonValue()
    data class Num(val v: Long) : JsonValue()
    data class Dbl(val v: Double) : JsonValue()
    data class Bool(val v: Boolean) : JsonValue()
    data class Arr(val items: List<JsonValue>) : JsonValue()

    fun encode(): String {
        val s = StringBuilder(); write(s); return s.toString()
    }

    private fun write(s: StringBuilder) {
        // A Dbl with a whole value prints as an integer: 3.0 gives 3, while 2.5 stays 2.5.
        when (val n = this) {
            is Str -> writeString(n.v, s)
            is Num -> s.append(n.v)
            is Dbl -> if (n.v == n.v.toLong().toDouble()) s.append(n.v.toLong()) else s.append(n.v)
            is Bool -> s.append(if (n.v) "true" else "false")
            is Arr -> {
                s.append('[')
                // A comma goes before every item but the first, so an empty list gives [].
                n.items.forEachIndexed { i, it ->
                    if (i > 0) s.append(',')
                    it.write(s)
                }
                s.append(']')
            }
            is Obj -> {
                s.append('{')
                n.pairs.forEachIndexed { i, (k, v) ->
                    if (i > 0) s.append(',')
                    writeString(k, s)
                    s.append(':')
                    v.write(s)
                }
                s.append('}')
            }
        }
    }

    companion object {
        fun writeString(v: String, s: StringBuilder) {
            s.append('"')
            for (c in v) when {
                c == '"' -> s.append("\\\"")
                c == '\\' -> s.append("\\\\")
                c == '\n' -> s.append("\\n")
                c == '\r' -> s.append("\\r")
                c == '\t' -> s.append("\\t")
                c.code < 0x20 -> s.append("\\u%04x".format(c.code))
                else -> s.append(c)
            }
            s.append('"')
        }
    }
}
