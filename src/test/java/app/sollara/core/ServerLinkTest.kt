/*
 * Checks how ServerLink parses share links into ServerConfig: the builtin vless links built with a
 * given key, trojan, both shadowsocks forms, and subscriptions given as plain lines or as Base64.
 */
package app.sollara.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerLinkTest {
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private val key = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"

    @Test
    fun builtinLinksParseWithEveryShareKey() {
        // The builtin links take the key as the user id. Index 0 is an xhttp link with Reality
        // settings, and index 5 is a plain tcp one with a flow.
        val links = BuiltinChannels.links(key)
        val xhttp = ServerLink.parse(links[0])!!
        val raw = ServerLink.parse(links[5])!!
        assertEquals("vless", xhttp.type)
        assertEquals("203.0.113.1" to 443, xhttp.address to xhttp.port)
        assertEquals(key, xhttp.uuid)
        assertEquals("fi4.alpha.example", xhttp.tls.serverName)
        assertEquals("chrome", xhttp.tls.fingerprint)
        assertEquals("52WLjy2W_0aULWVDZ-oBt9Rfcxb3DvpMJct8M4CXQ00", xhttp.tls.reality!!.publicKey)
        assertEquals("SHORT_ID_1", xhttp.tls.reality!!.shortId)
        assertEquals("xhttp", xhttp.transport.type)
        assertEquals("/images", xhttp.transport.path)
        assertEquals("tcp", raw.transport.type)
        assertEquals("xtls-rprx-vision", raw.flow)
        // The transport type splithttp is read as xhttp.
        assertEquals("xhttp", ServerLink.parse("vless://$key@h.example:443?type=splithttp#x")!!.transport.type)
    }

    @Test
    fun trojanAndBothShadowsocksFormsParse() {
        // For trojan, the sni parameter becomes the TLS server name.
        val trojan = ServerLink.parse("trojan://secret@t.example:8443?sni=front.example#T")!!
        assertEquals("trojan", trojan.type)
        assertEquals("front.example", trojan.tls.serverName)
        // Shadowsocks comes either as Base64 of method:password followed by @host:port, or as
        // Base64 of the whole method:password@host:port. Both must give the same address.
        val userInfo = b64("aes-256-gcm:pw".toByteArray())
        val whole = b64("aes-256-gcm:pw@s.example:8388".toByteArray())
        for (link in listOf("ss://$userInfo@s.example:8388#S", "ss://$whole#S")) {
            val ss = ServerLink.parse(link)!!
            assertEquals(link, "shadowsocks", ss.type)
            assertEquals(link, "s.example" to 8388, ss.address to ss.port)
        }
        // A link with another scheme gives null.
        assertNull(ServerLink.parse("https://example.com/not-a-server"))
    }

    @Test
    fun twoLineSubscriptionGivesTwoServers() {
        // The lines are joined with CRLF, and the same text also parses when it is Base64-encoded
        // as a whole.
        val text = BuiltinChannels.links(key).take(2).joinToString("\r\n")
        assertEquals(2, ServerLink.parseSubscription(text).size)
        assertEquals(2, ServerLink.parseSubscription(b64(text.toByteArray())).size)
    }
}
