/*
 * Groups servers by a two-letter country code taken from each server name, and attaches a
 * localized title, flag and best latency to each group. The code function decides country
 * membership for both rows and putFirst, checking the override map before parsing the name.
 */
package app.sollara.core

import java.util.Locale

object ServerCountry {
    data class Row(val code: String, val title: String, val flag: String, val ms: Int, val serverIds: List<String>)

    fun nodeKey(name: String): String = name.trim().removePrefix("Vega-").removeSuffix("-R")

    /**
     * An override counts only if it has exactly two characters. Otherwise the name must reduce to
     * letters-dash-digits, so "Vega-de-12-R" gives "DE" and "de-x" gives null.
     */
    fun code(name: String, overrides: Map<String, String> = emptyMap()): String? {
        val key = nodeKey(name)
        (overrides[key] ?: overrides[name])?.let { if (it.length == 2) return it.uppercase() }
        val split = key.split("-")
        if (split.size == 2 && split[0].length == 2 && split[0].all { it in 'A'..'Z' || it in 'a'..'z' } && split[1].isNotEmpty() && split[1].all { it.isDigit() }) return split[0].uppercase()
        return null
    }

    // Maps each letter of a two-letter country code to its regional indicator symbol.
    fun flag(code: String): String = code.uppercase().takeIf { it.length == 2 }?.let { cc ->
        buildString { cc.forEach { append(Character.toChars(0x1F1E6 - 'A'.code + it.code)) } }
    } ?: ""

    fun title(code: String, locale: Locale = Locale.getDefault()): String {
        val cc = code.uppercase()
        val value = Locale("", cc).getDisplayCountry(locale)
        return value.ifEmpty { code.uppercase() }
    }

    fun rows(
        servers: List<ServerConfig>,
        ms: Map<String, Int>,
        overrides: Map<String, String> = emptyMap(),
        more: List<String> = emptyList(),
        locale: Locale = Locale.getDefault(),
    ): List<Row> {
        val map = LinkedHashMap<String, Pair<Int, MutableList<String>>>()
        servers.forEach { s ->
            val c = code(s.name, overrides) ?: return@forEach
            // A missing or non-positive latency becomes -1, meaning unmeasured.
            val m = ms[s.id]?.takeIf { it > 0 } ?: -1
            val e = map.getOrPut(c) { -1 to mutableListOf() }
            e.second += s.id
            // Keeps the smallest positive latency per country: readings 80 then 40 give 40, and a
            // later -1 leaves 40 in place.
            map[c] = when {
                m <= 0 -> e.first
                e.first <= 0 -> m
                else -> minOf(e.first, m)
            } to e.second
        }
        // Each code in more gets an empty row with -1 latency unless that code already has one.
        more.forEach { c -> map.getOrPut(c.uppercase()) { -1 to mutableListOf() } }
        // Measured rows come first in ascending latency; unmeasured rows and equal latencies fall
        // back to case-insensitive title order.
        return map.map { (c, v) -> Row(c, title(c, locale), flag(c), v.first, v.second) }
            .sortedWith(Comparator { a, b -> if ((a.ms > 0) != (b.ms > 0)) if (a.ms > 0) -1 else 1 else if (a.ms > 0 && a.ms != b.ms) a.ms - b.ms else a.title.compareTo(b.title, true) })
    }

    fun putFirst(
        servers: List<ServerConfig>,
        chosen: String,
        overrides: Map<String, String> = emptyMap(),
    ): List<ServerConfig> {
        val cc = chosen.uppercase()
        if (cc.length != 2) return servers
        val first = servers.filter { code(it.name, overrides) == cc }
        if (first.isEmpty()) return servers
        // Both groups keep their original relative order.
        return first + servers.filter { code(it.name, overrides) != cc }
    }
}
