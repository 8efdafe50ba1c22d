/*
 * Runs DnsChannels.fetch against fake DNS-over-HTTPS hosts that answer TXT queries, to check how
 * chunked config records are gathered. The primary record announces n=3 chunks, each served under
 * its own name. The backup returns the whole Base64 text split into quoted strings. The fetch
 * gives null, and the test counts the log lines that name each host.
 */
package app.sollara.core

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsChannelsTest {
    /**
     * Builds a JSON answer with one record of type 16, which is TXT, carrying data.
     */
    private fun txt(data: String) =
        JSONObject().put("Answer", JSONArray().put(JSONObject().put("type", 16).put("data", data))).toString()

    /** Any bytes that arrive whole reach the signature check, which logs its refusal per name. */
    @Test
    fun chunksJoinByIndexFromTheSameResolverAndAllMustArrive() = runBlocking<Unit> {
        // 25 bytes give 36 characters ending in "==": out of order, the padding lands inside.
        val b64 = Base64.getEncoder().encodeToString("0123456789012345678901234".toByteArray())
        // Twelve-character chunks: the 36 characters give exactly three parts, indexed 0 to 2.
        val parts = b64.chunked(12)
        FakeHosts { host, x ->
            val name = x.requestURI.query.substringAfter("name=").substringBefore('&')
            when {
                name.startsWith("_cfg.primary") -> 200 to txt("\"n=3\"")
                // The backup sends the same text as 20-character pieces inside one record.
                name.startsWith("_cfg.backup") -> 200 to txt(b64.chunked(20).joinToString(" ") { "\"$it\"" })
                // One resolver fails chunk 1, so that host never gathers all three chunks.
                host == "dns.quad9.net" && name.startsWith("_cfg1") -> 404 to ""
                else -> {
                    val i = name[4].digitToInt()
                    // Chunk 0 waits 600 ms and chunk 2 does not wait, so the answers arrive out of
                    // order and have to be placed by index.
                    Thread.sleep(300L * (2 - i))   // later chunks answer first
                    200 to txt("\"${parts[i]}\"")
                }
            }
        }.use {
            val lines = mutableListOf<String>()
            assertNull(DnsChannels.fetch { synchronized(lines) { lines += it } })
            assertEquals(2, lines.count { "primary-host" in it })
            assertEquals(3, lines.count { "backup-host" in it })
        }
    }
}
