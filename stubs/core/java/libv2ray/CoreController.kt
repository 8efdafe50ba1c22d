// Stand-in for the core controller of the Xray core's gomobile library (libv2ray), which no
// registry serves. startLoop checks that the "proxy" outbound's server accepts a TCP connection,
// then serves the config's "http-in" inbound as a plain HTTP and CONNECT relay over ordinary
// sockets, counting the bytes that pass; the tun descriptor is left to the tun2socks stand-in.
package libv2ray

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/** Контроллер ядра: цикл по конфигу, счётчики трафика, замер задержки. */
class CoreController internal constructor(private val handler: CoreCallbackHandler) {
    @Volatile private var listener: ServerSocket? = null
    @Volatile private var server: InetSocketAddress? = null
    private val open = ConcurrentHashMap.newKeySet<Socket>()
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    val isRunning: Boolean get() = listener?.isClosed == false

    /** Поднять ядро по [config]; причина отказа — в исключении. */
    fun startLoop(config: String, tunFd: Int) {
        val json = JSONObject(config)
        val target = Libv2ray.proxyServer(json)
        Libv2ray.connectMs(target)
        val inbounds = json.getJSONArray("inbounds")
        val http = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("tag") == "http-in" } ?: throw IllegalArgumentException("no http-in inbound")
        val socket = ServerSocket()
        socket.reuseAddress = true
        socket.bind(InetSocketAddress(http.optString("listen", "127.0.0.1"), http.getInt("port")))
        server = target
        listener = socket
        // Counts start afresh with each loop.
        uplink.set(0); downlink.set(0)
        daemon("core-accept") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                daemon("core-relay") { relay(client) }
            }
        }
        handler.startup()
    }

    fun stopLoop() {
        runCatching { listener?.close() }
        open.forEach { runCatching { it.close() } }
        open.clear()
        handler.shutdown()
    }

    /** Байты исходящего "proxy" с прошлого запроса: `proxy,uplink,N;proxy,downlink,M`. */
    fun queryAllOutboundTrafficStats(): String =
        "proxy,uplink,${uplink.getAndSet(0)};proxy,downlink,${downlink.getAndSet(0)}"

    /**
     * The url is not used here: the library's measureDelay sends a request to it through the
     * running core, while this stub only times a TCP connect to the proxy server.
     */
    fun measureDelay(url: String): Long = Libv2ray.connectMs(server ?: throw IllegalStateException("core is not running"))

    // One request line plus headers; CONNECT opens a tunnel, anything else is one request sent on
    // in origin form with "Connection: close", after which both directions are copied as they come.
    private fun relay(client: Socket) {
        val upstream = Socket()
        open += client; open += upstream
        try {
            val input = BufferedInputStream(client.getInputStream())
            val lines = readHead(input).split("\r\n")
            val (method, target, version) = lines[0].split(' ').let { Triple(it[0], it[1], it.getOrElse(2) { "HTTP/1.1" }) }
            val out = client.getOutputStream()
            if (method == "CONNECT") {
                val host = target.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                try {
                    upstream.connect(Libv2ray.address(host, target.substringAfterLast(':').toInt()), 10000)
                } catch (e: Exception) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".toByteArray())
                    return
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            } else {
                val uri = URI(target)
                upstream.connect(Libv2ray.address(uri.host.removePrefix("[").removeSuffix("]"), if (uri.port > 0) uri.port else 80), 10000)
                val headers = lines.drop(1).filter {
                    it.isNotEmpty() && !it.startsWith("Proxy-", true) && !it.startsWith("Connection:", true)
                }
                val path = uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
                val head = ("$method $path $version\r\n" + headers.joinToString("") { "$it\r\n" } +
                    "Connection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
                upstream.getOutputStream().write(head)
                uplink.addAndGet(head.size.toLong())
            }
            val upOut = upstream.getOutputStream()
            daemon("core-up") {
                copy(input, upOut, uplink)
                runCatching { upstream.shutdownOutput() }
            }
            copy(upstream.getInputStream(), out, downlink)
        } catch (_: Exception) {
        } finally {
            runCatching { client.close() }; runCatching { upstream.close() }
            open -= client; open -= upstream
        }
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val b = input.read()
            if (b < 0 || head.length > 65536) throw java.io.EOFException("bad request head")
            head.append(b.toChar())
        }
        return head.removeSuffix("\r\n\r\n").toString()
    }

    private fun copy(from: InputStream, to: OutputStream, counter: AtomicLong) {
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
                counter.addAndGet(n.toLong())
            }
        } catch (_: Exception) {
        }
    }

    private fun daemon(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true }.start()
}
