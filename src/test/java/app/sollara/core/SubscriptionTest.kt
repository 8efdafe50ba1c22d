/*
 * Tests the subscription parsing helpers and the fetch that asks several service hosts. FakeHosts
 * serves TLS on loopback with a per-host answer. It installs a ProxySelector that sends all
 * http(s) traffic through a local CONNECT relay, so fetch reaches it under the real host names,
 * and close restores the previous selector. The fetch tests then set which host fails, with what
 * code, and how quickly each one answers.
 */
package app.sollara.core

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * The code's own HTTPS host names answered in-process by [answer] (host, exchange), with the
 * stand-in's certificate: while open, the default ProxySelector sends http(s) through a local
 * CONNECT relay to this server. Unlike StandIn, each host can answer differently.
 */
internal class FakeHosts(answer: (String, HttpExchange) -> Pair<Int, String>) : AutoCloseable {
    private val loop = InetAddress.getLoopbackAddress()
    /**
     * The server listens on a free loopback port with a backlog of 50. It loads its certificate
     * from standin.p12 in the directory named by the standin.dir system property.
     */
    private val server = HttpsServer.create(InetSocketAddress(loop, 0), 50).apply {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("standin.dir"), "standin.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        // A cached pool of daemon threads lets a slow answer sleep without holding up other hosts,
        // and its threads don't keep the JVM alive.
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        createContext("/") { x ->
            val (code, body) = answer(x.requestHeaders.getFirst("Host").substringBefore(':'), x)
            val b = body.toByteArray()
            // For HttpServer a length of -1 means no body, so an empty answer is sent without a
            // body.
            x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            x.responseBody.write(b)
            x.close()
        }
        start()
    }
    /**
     * The relay accepts on another free loopback port. Its address is what the proxy selector
     * hands out.
     */
    private val relay = ServerSocket(0, 50, loop)
    /**
     * The previous default is captured before init replaces it, so close can put it back.
     */
    private val old = ProxySelector.getDefault()

    init {
        thread(isDaemon = true) {
            while (true) {
                // Once close shuts the relay, accept throws and the loop ends. Each client is
                // served on its own daemon thread.
                val c = runCatching { relay.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { c.use { runCatching { tunnel(it) } } }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) =
                listOf(if (uri.scheme.startsWith("http")) Proxy(Proxy.Type.HTTP, relay.localSocketAddress) else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, sa: SocketAddress?, e: IOException?) {}
        })
    }

    private fun tunnel(c: Socket) {
        val i = c.getInputStream()
        var tail = 0
        // tail keeps the last four bytes read. The loop skips the CONNECT request up to the blank
        // line that ends its headers, and returns if the stream ends first. The target host is
        // ignored.
        while (tail != 0x0d0a0d0a) tail = (tail shl 8) or i.read().also { if (it < 0) return }
        // The tunnel is reported open before the server connection is made. The client then starts
        // TLS through it.
        c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
        // NO_PROXY keeps this connection from being routed back into the relay by the installed
        // selector.
        Socket(Proxy.NO_PROXY).use { s ->
            s.connect(server.address)
            // Client-to-server bytes are copied on a separate thread, and shutdownOutput passes
            // the end of the stream on. This thread copies the replies back until the server
            // closes.
            thread(isDaemon = true) { runCatching { i.copyTo(s.getOutputStream()); s.shutdownOutput() } }
            runCatching { s.getInputStream().copyTo(c.getOutputStream()) }
        }
    }

    override fun close() {
        // The selector is restored first, so nothing new is routed to the relay while it shuts
        // down.
        ProxySelector.setDefault(old)
        relay.close()
        server.stop(0)
    }
}

class SubscriptionTest {
    private fun link(name: String) = "vless://u@$name.example:443?security=none#$name"
    /**
     * fetch is given only this URL, yet the answers below show it also reaching other service
     * hosts.
     */
    private val url = "https://api.service.example/sub?key=k"

    @Test
    fun expandReadsBase64OrPlainTextAndKeepsOnlyLinks() {
        // CRLF, blank lines, a non-link line and stray spaces. expand keeps only the trimmed
        // links, in order.
        val text = "${link("a")}\r\n\r\nnot a link\n ${link("b")} "
        val want = listOf(link("a"), link("b"))
        assertEquals(want, Subscription.expand(text))
        // The same text Base64-encoded, with whitespace around it, yields the same two links.
        assertEquals(want, Subscription.expand(" " + Base64.getEncoder().encodeToString(text.toByteArray()) + "\n"))
    }

    @Test
    fun parseExpireTakesThePositiveWholeSeconds() {
        // Only the expire field counts. The key matches in any case, a space after = is allowed,
        // and 12.5 is truncated to 12.
        assertEquals(1_700_000_000L, Subscription.parseExpire("upload=1; download=2; total=3; expire=1700000000"))
        assertEquals(12L, Subscription.parseExpire("total=3;Expire= 12.5"))
        // A zero expire is skipped in favour of a later positive one. A negative value, or no
        // header at all, gives null.
        assertEquals(5L, Subscription.parseExpire("expire=0; expire=5"))
        assertNull(Subscription.parseExpire("expire=-1; total=9"))
        assertNull(Subscription.parseExpire(null))
    }

    @Test
    fun safeUrlShowsOnlySchemeHostPortAndFirstSegment() {
        // The port stays, the query goes, and the path shows only its first segment followed by an
        // ellipsis, even when there is nothing after it.
        assertEquals("https://h.example:8443/sub/…", Subscription.safeUrl("https://h.example:8443/sub/secret?key=k"))
        assertEquals("https://h.example/sub/…", Subscription.safeUrl("https://h.example/sub?key=k"))
        // A path with a bad percent escape is cut short after its first characters instead.
        assertEquals("https://h.example/a%zz/s…", Subscription.safeUrl("https://h.example/a%zz/secret"))
        // An empty URL gives a fixed placeholder text.
        assertEquals("(пусто)", Subscription.safeUrl(""))
    }

    @Test
    fun fetchGoesPast5xxAndTakesTheFirstSuccess() = runBlocking<Unit> {
        FakeHosts { host, x ->
            when (host) {
                "cdn.service.example" -> 503 to ""
                "kz.service.example" -> 500 to ""
                "edge.service.example" -> {
                    Thread.sleep(500)
                    x.responseHeaders.add("subscription-userinfo", "total=0; expire=1700000000")
                    // The countries header is split on commas, trimmed and uppercased. The
                    // three-letter xyz is dropped.
                    x.responseHeaders.add("x-vega-countries", "nl, de,xyz")
                    200 to link("a")
                }
                else -> { Thread.sleep(2500); 200 to link("b") }
            }
        }.use {
            val r = Subscription.fetch(url)
            assertEquals(listOf(link("a")), r.links)
            assertEquals(1_700_000_000L, r.expireUnix)
            assertEquals(listOf("NL", "DE"), r.countries)
        }
    }

    @Test
    fun fetchStopsAt4xx() = runBlocking<Unit> {
        // kz refuses at once with 403 while the other hosts would succeed after 1500 ms. The 4xx
        // ends the fetch as a failure carrying that code.
        FakeHosts { host, _ -> if (host == "kz.service.example") 403 to "" else { Thread.sleep(1500); 200 to link("a") } }.use {
            val r = Subscription.fetch(url)
            assertFalse(r.ok)
            assertEquals(403, r.statusCode)
        }
    }
}
