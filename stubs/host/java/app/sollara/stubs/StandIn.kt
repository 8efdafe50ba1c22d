// Stand-in for the network and the service's servers. The test JVM sends every non-loopback socket
// to this SOCKS5 listener (-DsocksProxyHost/-DsocksProxyPort, a hosts file with no outside names),
// which routes by name and port: the API hosts, channel mirrors, DoH resolvers, self-check sites
// and the address service go to an in-process HTTPS server (certificate from make-cert.sh), the
// nodes named by the accounts in stubs/host/accounts.txt and the sites the app probes for "is there
// internet at all" are "up" (accept, relay nothing), and everything else, raw addresses included,
// is silent like an unroutable address.
package app.sollara.stubs

import app.sollara.core.DnsChannels
import app.sollara.core.NoNetwork
import app.sollara.core.RemoteChannels
import app.sollara.core.VegaAPI
import app.sollara.ui.SelfCheck
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Заглушка сети и серверов сервиса: SOCKS5-вход, HTTPS-бэкенд из файла аккаунтов, узлы. */
object StandIn {
    /** Узел подписки: страна, имя хоста, порт; имя ссылки Vega-<страна>-<цифры хоста>. */
    class Node(val country: String, val host: String, val port: Int) {
        val name = "Vega-$country-" + host.substringBefore('.').filter { it.isDigit() }
    }

    /** Строка файла аккаунтов: логин, ключ, срок (unix), узлы. */
    class Entry(val login: String, val key: String, val expireUnix: Long, val nodes: List<Node>)

    private class Code(val value: String, @Volatile var until: Long) { var tries = 0 }

    const val MAX_TRIES = 3
    private const val CODE_LIFE_MS = 5 * 60_000L
    private const val SILENT_MS = 20_000
    private const val OWNER = "standin.owner"
    private val PASS = "changeit".toCharArray()

    private val dir = File(System.getProperty("standin.dir") ?: "target/standin")

    val accounts: List<Entry> by lazy {
        val now = System.currentTimeMillis() / 1000
        File("stubs/host/accounts.txt").readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { line ->
                val f = line.split(Regex("\\s+"))
                Entry(f[0], f[1], now + f[2].toLong() * 86_400, f.drop(3).map {
                    val (cc, host, port) = it.split(":")
                    Node(cc, host, port.toInt())
                })
            }
    }

    /** Узлы, которые молчат, хотя подписка их называет. */
    val downNodes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Тела отчётов, принятых на /diag. */
    val reports: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val codes = ConcurrentHashMap<String, Code>()
    private val tokens = ConcurrentHashMap<String, String>()   // token -> login
    private val open: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()
    private var socks: ServerSocket? = null
    private var https: HttpsServer? = null
    private val owner = AutoCloseable { stop() }

    private val selfCheckSites = listOf("www.gstatic.com", "web.telegram.org", "mmg.whatsapp.net",
        "www.youtube.com", "mtalk.google.com")
    private val dohHosts = DnsChannels.resolvers.map { URI(it).host }.toSet()
    private val mirrorHosts = RemoteChannels.sources.map { URI(it).host }.toSet()
    private val addressHost = URI(SelfCheck.addressURL).host

    /** Сайты, по которым приложение судит, есть ли интернет вообще: они принимают соединение, как узлы. */
    private val internet = NoNetwork.internetHosts.map { "$it:${NoNetwork.INTERNET_PORT}" }.toSet()

    /** host:port, которые отвечает HTTPS-сервер. */
    private val served: Set<String> =
        (VegaAPI.apiHosts + selfCheckSites + addressHost).map { "$it:443" }.toSet() +
            (DnsChannels.resolvers + RemoteChannels.sources).map { URI(it).run { "$host:${if (port > 0) port else 443}" } }

    /** Запускает заглушку (повторный вызов ничего не делает). */
    @Synchronized
    fun start() {
        val props = System.getProperties()
        if (socks != null && props[OWNER] === owner) return
        // A copy of this object in another Robolectric sandbox may hold the port: it gives it up.
        (props[OWNER] as? AutoCloseable)?.takeIf { it !== owner }?.close()
        stop()
        val ks = KeyStore.getInstance("PKCS12").apply { File(dir, "standin.p12").inputStream().use { load(it, PASS) } }
        // The default providers: under Robolectric that is Conscrypt, the one the app's side uses too.
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-https").apply { isDaemon = true } }
            createContext("/") { x -> try { handle(x) } catch (_: Exception) { } finally { x.close() } }
            start()
        }
        val port = System.getProperty("socksProxyPort", "19050").toInt()
        // Another JVM on the machine may hold the port: then a free one, which the JVM's SOCKS
        // setting follows, since it is read at every connect.
        val ss = runCatching { listen(port) }.getOrElse { listen(0) }
        System.setProperty("socksProxyPort", ss.localPort.toString())
        socks = ss
        thread(isDaemon = true, name = "standin-socks") {
            while (true) {
                val c = runCatching { ss.accept() }.getOrNull() ?: break
                open += c
                thread(isDaemon = true) {
                    try { route(c) } catch (_: Exception) { } finally { c.close(); open -= c }
                }
            }
        }
        props[OWNER] = owner
    }

    private fun listen(port: Int) = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 100)
    }

    /** Закрывает всё: приложение видит отказ в соединении. */
    @Synchronized
    fun stop() {
        socks?.close()
        socks = null
        open.forEach { runCatching { it.close() } }
        https?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        https = null
        System.getProperties().remove(OWNER, owner)
    }

    /** Последний выданный код входа для логина. */
    fun lastCode(login: String): String? = codes[login]?.value

    /** Все выданные коды сразу истекают. */
    fun expireCodes() = codes.values.forEach { it.until = 0 }

    private fun route(c: Socket) {
        c.soTimeout = 10_000
        val i = DataInputStream(c.getInputStream())
        val o = c.getOutputStream()
        if (i.read() != 5) return
        // "No auth" is chosen whatever the client offers; a SOCKS5 server answers 0xFF when none
        // of the offered methods suits it.
        i.readFully(ByteArray(i.read()))           // offered methods: "no auth" is taken
        o.write(byteArrayOf(5, 0))
        val head = ByteArray(3).also { i.readFully(it) }
        // Any other command just closes the connection, where a SOCKS5 server replies with code 7,
        // command not supported.
        if (head[1].toInt() != 1) return            // CONNECT only
        // An unknown address type closes the connection with no reply, where SOCKS5 defines reply
        // code 8 for it.
        val host = when (i.read()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { i.readFully(it) }).hostAddress
            3 -> String(ByteArray(i.read()).also { i.readFully(it) }).lowercase()
            4 -> InetAddress.getByAddress(ByteArray(16).also { i.readFully(it) }).hostAddress
            else -> return
        }
        val port = i.readUnsignedShort()
        val up = host !in downNodes && ("$host:$port" in internet || accounts.any { a -> a.nodes.any { it.host == host } })
        if ("$host:$port" !in served && !up) {
            // Silent: no reply until the client gives up or the hold ends.
            c.soTimeout = SILENT_MS
            runCatching { i.read() }
            return
        }
        o.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        c.soTimeout = 0
        if (up) {
            // An up node accepts and keeps the connection until the client closes it.
            while (i.read(ByteArray(4096)) >= 0) { }
            return
        }
        // A served name: the bytes go both ways to the HTTPS server.
        val s = Socket(Proxy.NO_PROXY)
        open += s
        try {
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), https!!.address.port))
            thread(isDaemon = true) {
                runCatching { i.copyTo(s.getOutputStream()) }
                runCatching { s.shutdownOutput() }
            }
            s.getInputStream().copyTo(o)
        } finally {
            s.close()
            open -= s
        }
    }

    private fun handle(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val path = x.requestURI.path
        val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
        // The address host answers with the caller as seen here, which is always the loopback
        // relay socket, so it never gives an outside address as an address service on the network
        // would.
        val (code, text) = when (host) {
            addressHost -> 200 to x.remoteAddress.address.hostAddress
            in dohHosts -> 200 to doh(q["name"].orEmpty())
            in mirrorHosts -> 200 to channelList
            in VegaAPI.apiHosts -> api(x, path, q, runCatching { JSONObject(body) }.getOrElse { JSONObject() }, body)
            else -> if (path.endsWith("/generate_204")) 204 to "" else 200 to "ok"
        }
        val bytes = text.toByteArray()
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun api(x: HttpExchange, path: String, q: Map<String, String>, j: JSONObject, body: String): Pair<Int, String> =
        when (path) {
            "/auth/request" -> {
                val login = j.optString("login")
                if (accounts.any { it.login == login }) issue(login)
                else println("stand-in: no account for '$login' in stubs/host/accounts.txt")
                200 to "{}"
            }
            "/auth/verify" -> verify(j.optString("login"), j.optString("code"))
            "/auth/session" -> {
                val token = q["token"].orEmpty()
                val a = tokens[token]?.let { l -> accounts.first { it.login == l } }
                if (a == null) 401 to error("unauthorized") else 200 to session(a, token)
            }
            "/auth/logout" -> { tokens.remove(j.optString("token")); 200 to "{}" }
            "/sub" -> {
                val a = accounts.firstOrNull { it.key == q["key"] }
                if (a == null) 403 to error("forbidden") else {
                    x.responseHeaders.add("subscription-userinfo", "upload=0; download=0; total=0; expire=${a.expireUnix}")
                    x.responseHeaders.add("x-vega-countries", a.nodes.map { it.country }.distinct().joinToString(","))
                    // A requested country comes first.
                    val links = a.nodes.sortedBy { it.country != q["country"] }.map { link(a.key, it) }
                    200 to Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())
                }
            }
            "/diag" -> { reports += body; 200 to "{}" }
            else -> 404 to error("not_found")
        }

    private fun issue(login: String) {
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        codes[login] = Code(code, System.currentTimeMillis() + CODE_LIFE_MS)
        runCatching { dir.mkdirs(); File(dir, "code.txt").writeText("$login $code\n") }
        println("stand-in: sign-in code for $login: $code")
    }

    @Synchronized
    private fun verify(login: String, code: String): Pair<Int, String> {
        val a = accounts.firstOrNull { it.login == login } ?: return 400 to error("no_account")
        val c = codes[login]
        if (c == null || System.currentTimeMillis() > c.until) return 400 to error("expired")
        if (++c.tries > MAX_TRIES) return 429 to error("too_many")
        if (c.value != code) return 400 to error("bad_code")
        c.until = 0   // a code is good once
        val token = UUID.randomUUID().toString()
        tokens[token] = login
        return 200 to session(a, token)
    }

    private fun session(a: Entry, token: String) =
        JSONObject().put("token", token).put("key", a.key).put("login", a.login).put("expire_ts", a.expireUnix).toString()

    private fun error(e: String) = JSONObject().put("error", e).toString()

    /** Ссылка vless на узел в том виде, который разбирает ServerLink. */
    private fun link(key: String, n: Node): String {
        val h = MessageDigest.getInstance("SHA-256").digest(n.host.toByteArray())
        val pbk = Base64.getUrlEncoder().withoutPadding().encodeToString(h)
        val sid = h.take(4).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
        return "vless://$key@${n.host}:${n.port}?encryption=none&type=raw&flow=xtls-rprx-vision&security=reality" +
            "&sni=${n.host}&fp=chrome&pbk=$pbk&sid=$sid#${n.name}"
    }

    /** Список каналов, подписанный своим ключом, а не ключом приложения: приложение его отвергает. */
    private val channelList: String by lazy {
        val payload = JSONObject().put("version", 1000)
            .put("templates", JSONArray(accounts.flatMap { it.nodes }.map { link("__KEY__", it) }))
            .toString().toByteArray()
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        engine.initSign(KeyPairGenerator().generateKeyPair().private)
        engine.update(payload)
        val b64 = Base64.getEncoder()
        JSONObject().put("payload", b64.encodeToString(payload)).put("sig", b64.encodeToString(engine.sign())).toString()
    }

    /** DoH JSON с одной TXT-записью: тот же список в base64, строками по 255 символов. */
    private fun doh(name: String): String {
        // The query's type is not read: every name and every type gets this same TXT answer, where
        // a resolver answers the type asked for.
        val txt = Base64.getEncoder().encodeToString(channelList.toByteArray()).chunked(255).joinToString(" ") { "\"$it\"" }
        val answer = JSONObject().put("name", "$name.").put("type", 16).put("TTL", 300).put("data", txt)
        return JSONObject().put("Status", 0).put("Answer", JSONArray().put(answer)).toString()
    }
}
