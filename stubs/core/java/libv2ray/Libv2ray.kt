// Stand-in for the entry points of the Xray core's gomobile library (libv2ray), which no registry
// serves. It reads the config JSON it is given; a probe times a TCP connect to the "proxy"
// outbound's server and never fetches the URL (the probe URLs name fixed addresses).
package libv2ray

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** Точки входа ядра: окружение, контроллер, версия, проба исходящего. */
object Libv2ray {
    /**
     * Empty here; the library's initCoreEnv takes assetsDir as the core's asset location before
     * any core starts.
     */
    fun initCoreEnv(assetsDir: String, deviceId: String) {}

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    /**
     * A fixed string here, where the library reports its own version and that of the Xray core it
     * carries.
     */
    fun checkVersionX(): String? = "stand-in 0"

    /** Время TCP-соединения с сервером исходящего "proxy" из [config], мс; сбой — исключение. */
    fun measureOutboundDelay(config: String, url: String): Long = connectMs(proxyServer(JSONObject(config)))

    /** Адрес сервера исходящего "proxy": vnext (vless) или servers (trojan, shadowsocks). */
    internal fun proxyServer(config: JSONObject): InetSocketAddress {
        val outbounds = config.getJSONArray("outbounds")
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .firstOrNull { it.optString("tag") == "proxy" } ?: throw IllegalArgumentException("no proxy outbound")
        val settings = proxy.getJSONObject("settings")
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        return address(server.getString("address"), server.getInt("port"))
    }

    /** Адрес для соединения: IP-литерал разбирается, имя остаётся неразрешённым. */
    internal fun address(host: String, port: Int): InetSocketAddress =
        // A name is left unresolved, so a SOCKS proxy set on the JVM gets it as it is; a literal
        // must be parsed, as loopback goes direct and a direct connect needs an address.
        if (':' in host || host.all { it.isDigit() || it == '.' }) InetSocketAddress(InetAddress.getByName(host), port)
        else InetSocketAddress.createUnresolved(host, port)

    /** Время TCP-соединения с [server], мс (не меньше 1); отказ или 3 с тишины — исключение. */
    internal fun connectMs(server: InetSocketAddress): Long {
        val start = System.nanoTime()
        try {
            Socket().use { it.connect(server, 3000) }
        } catch (e: Exception) {
            throw java.io.IOException("${server.hostString}:${server.port}: ${e.message ?: e.javaClass.simpleName}", e)
        }
        // Callers read 0 as a failure, so a connect faster than 1 ms still counts as 1.
        return ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }
}
