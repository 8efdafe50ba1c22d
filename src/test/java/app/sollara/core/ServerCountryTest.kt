/*
 * Checks ServerCountry: code reads a two-letter country from a server name or an override map,
 * flag turns a code into its emoji, rows groups servers by country with their best latency, and
 * putFirst brings one country's servers forward.
 */
package app.sollara.core

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ServerCountryTest {
    private fun srv(id: String, name: String) = ServerConfig(id, name, "vless", "$id.node.example", 443)

    @Test
    fun codeFromOverrideOrCountryDashDigits() {
        // The name is trimmed, and Vega-de-12-R yields DE.
        assertEquals("DE", ServerCountry.code(" Vega-de-12-R "))
        // An override key may be the tail of the name, here CDN-1, or the whole name. Its value is
        // upper-cased.
        assertEquals("KG", ServerCountry.code("Vega-CDN-1", mapOf("CDN-1" to "kg")))
        assertEquals("NL", ServerCountry.code("Vega-x-R", mapOf("Vega-x-R" to "nl")))
        // A three-letter override value is ignored, and the code is read from the name instead.
        assertEquals("DE", ServerCountry.code("Vega-de-1", mapOf("de-1" to "DEU")))
        // Three letters, letters after the digits, digits in place of the country and two number
        // groups all give null.
        for (name in listOf("Vega-deu-1", "Vega-de-1a", "Vega-12-3", "Vega-de-1-2")) assertNull(name, ServerCountry.code(name))
        // DE becomes the two regional-indicator symbols, and a three-letter code gives no flag.
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", ServerCountry.flag("de"))
        assertEquals("", ServerCountry.flag("deu"))
    }

    @Test
    fun rowsKeepTheBestLatencyAndSortMeasuredFirstThenByTitle() {
        val servers = listOf(srv("n1", "Vega-nl-1"), srv("n2", "Vega-nl-2"), srv("n3", "Vega-nl-3"),
            srv("k", "Vega-CDN-1"), srv("d", "Vega-de-1"), srv("o", "Oddname"))
        // d measured 0 counts as unmeasured, so DE gets -1. FI comes from more and has no servers,
        // and nl from more joins the existing NL row. Oddname has no code and gets no row.
        val rows = ServerCountry.rows(servers, mapOf("n1" to 80, "n3" to 40, "k" to 20, "d" to 0),
            mapOf("CDN-1" to "KG"), more = listOf("fi", "nl"), locale = Locale.ENGLISH)
        // Measured rows come first by best latency (KG 20, NL 40 from n3), then the rest by
        // English title, Finland before Germany.
        assertEquals(listOf(Triple("KG", 20, listOf("k")), Triple("NL", 40, listOf("n1", "n2", "n3")),
            Triple("FI", -1, emptyList()), Triple("DE", -1, listOf("d"))), rows.map { Triple(it.code, it.ms, it.serverIds) })
    }

    @Test
    fun putFirstMovesTheChosenCountryStably() {
        val list = listOf(srv("n1", "Vega-nl-1"), srv("d", "Vega-de-1"), srv("o", "Oddname"), srv("n2", "Vega-nl-2"))
        // The nl servers move up in their original order, and the rest follow unchanged.
        assertEquals(listOf("n1", "n2", "d", "o"), ServerCountry.putFirst(list, "nl").map { it.id })
        assertSame(list, ServerCountry.putFirst(list, "fi"))
        // A country without servers, or a code that is not two letters, returns the same list.
        assertSame(list, ServerCountry.putFirst(list, "nld"))
    }
}
