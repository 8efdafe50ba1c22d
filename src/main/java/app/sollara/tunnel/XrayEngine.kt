/*
 * Runs one Xray core session together with a userspace tun2socks reader that takes packets from
 * the VPN tun descriptor and feeds them to the core's local SOCKS port. `ensureEnv` prepares the
 * core's files and native environment once. `start` stops any previous session, prepares the
 * environment, starts the core loop, writes a tunnel YAML and hands the tun fd to `TProxyService`.
 * The `running` flag is the shared state: `start` sets it, and both `stop` and the core's shutdown
 * callback clear it. The traffic and probe methods return early while it is false. Companion
 * helpers test configs without the session controller, read the core error log and run probes on a
 * daemon thread pool with hard time limits.
 */
package app.sollara.tunnel

import android.content.Context
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Base64
import app.sollara.BuildConfig
import app.sollara.core.Diag
import app.sollara.core.Http
import app.sollara.core.XrayConfig
import com.v2ray.ang.service.TProxyService
import go.Seq
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** Ядро Xray + userspace tun2socks (hev-socks5-tunnel). */
class XrayEngine private constructor() {
    /**
     * Created lazily by `start` and reused for later sessions; nothing sets it back to null.
     */
    private var controller: CoreController? = null
    /**
     * Volatile because `Callback.shutdown` may clear it from the core's own thread while other
     * threads read it.
     */
    @Volatile var running: Boolean = false
        private set

    // Накопленные (проинтегрированные по опросам) байты за текущую сессию.
    private var uplinkTotal: Long = 0L
    /**
     * `start` and `stop` do not zero these totals; only `resetTraffic` does, so callers reset
     * between sessions to keep the figures per session.
     */
    private var downlinkTotal: Long = 0L

    /** Однократная подготовка окружения ядра: базы geoip/geosite из пакета, `Libv2ray.initCoreEnv`
     *  и лог ошибок ядра. */
    fun ensureEnv(context: Context) {
        // The lock is this instance, and `envReady` lives in the companion, so a concurrent second
        // caller waits and then returns early.
        synchronized(this) {
            if (envReady) return
            val dir = File(context.filesDir, "assets")
            dir.mkdirs()
            val versionFile = File(dir, "version")
            // `upToDate` is false on a first run, or after an app update changes `VERSION_CODE` so
            // that it no longer matches the stored text.
            val upToDate = versionFile.exists() && versionFile.readText() == BuildConfig.VERSION_CODE.toString()
            // Базы копируются из пакета, если сменилась версия ассетов или файла ещё нет.
            for (name in listOf("geoip.dat", "geosite.dat")) {
                val target = File(dir, name)
                try {
                    // Each database is handled on its own, so a failure with one file is logged
                    // and the other is still copied.
                    if (!upToDate || !target.exists()) {
                        context.assets.open(name).use { input ->
                            FileOutputStream(target).use { output -> input.copyTo(output) }
                        }
                    }
                    Diag.shared.i("база $name: ${target.length()} байт")
                } catch (e: Exception) {
                    Diag.shared.e("нет базы $name в пакете — раздельный туннель не заработает", e)
                }
            }
            try {
                // A failed write is ignored; the stored version then stays stale, and the next
                // call copies the databases again.
                versionFile.writeText(BuildConfig.VERSION_CODE.toString())
            } catch (_: Exception) {
            }
            // initCoreEnv получает папку ассетов ядра и короткий id устройства.
            Seq.setContext(context.applicationContext)
            // Must run after `Seq.setContext` and after the databases are in `dir`, because the
            // core is pointed at that folder.
            Libv2ray.initCoreEnv(dir.absolutePath, deviceId(context))
            // Лог ошибок ядра; больше 512 КБ — удаляется.
            val coreLog = coreLogFile(context)
            // The size is only checked here, once per process, so within one run the log can grow
            // past 524288 bytes.
            runCatching { if (coreLog.length() > 512 * 1024) coreLog.delete() }
            XrayConfig.errorLog = coreLog.absolutePath
            // Set last, so an exception from `initCoreEnv` leaves it false and the next call
            // retries the whole setup.
            envReady = true
        }
    }

    /**
     * Hashes ANDROID_ID with SHA-256, or a fixed fallback string when the lookup fails or returns
     * null. The 32-byte digest in URL-safe Base64 without padding is always 43 characters.
     */
    private fun deviceId(context: Context): String {
        val id = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        } ?: "vega"
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /** Поднять ядро Xray + tun2socks. Диагноз (или null при успехе). */
    fun start(context: Context, config: String, tun: ParcelFileDescriptor, mtu: Int, socksPort: Int = XrayConfig.socksPort): String? {
        // Tears down any earlier tun2socks reader and core loop before the controller is reused.
        stop() // гарантированная чистая остановка прошлой сессии
        ensureEnv(context)
        try {
            val handler = controller ?: Libv2ray.newCoreController(Callback()).also { controller = it }
            handler.startLoop(config, 0)
            // `startLoop` can return without throwing even though the core did not come up, so the
            // controller is asked directly.
            if (!handler.isRunning) {
                running = false
                return "ядро не поднялось"
            }
        } catch (e: Exception) {
            Diag.shared.e("ядро не запустилось", e)
            running = false
            return e.message ?: e.javaClass.simpleName
        }
        running = true
        Diag.shared.i("ядро запущено, версия ${version()}")
        // Читатель туннеля: пакеты уходят на сокс-порт.
        try {
            val configFile = File(context.filesDir, "hev-socks5-tunnel.yaml")
            configFile.writeText(tunnelConfig(mtu, socksPort))
            // The YAML is rewritten on every start, so a changed `mtu` or `socksPort` takes effect
            // here.
            val tun2socksStarted = TProxyService.TProxyStartService(configFile.absolutePath, tun.fd)
            if (!tun2socksStarted) {
                Diag.shared.e("читатель туннеля не запустился")
                // `stop` also halts the core that was just started, so a failed reader never
                // leaves a core running without its tunnel.
                stop()
                return "читатель туннеля не запустился"
            }
            // Даём читателю 150 мс и проверяем, что он не завершился сразу после запуска.
            Thread.sleep(150)
            if (!TProxyService.TProxyIsRunning()) {
                Diag.shared.e("читатель туннеля запустился и сразу завершился (fd ${tun.fd})")
                stop()
                return "читатель туннеля завершился"
            }
            Diag.shared.i("туннель: читатель запущен (fd ${tun.fd}, mtu $mtu)")
        } catch (t: Throwable) {
            Diag.shared.e("читатель туннеля не запустился", t)
            stop()
            return "tun2socks: ${t.message}"
        }
        return null
    }

    /**
     * For example, `mtu` 1500 and port 10808 give a tunnel section with `mtu: 1500` and a socks5
     * section with `port: 10808`. The timeouts are in milliseconds: 300000 is five minutes for TCP
     * and 60000 is one minute for UDP.
     */
    private fun tunnelConfig(mtu: Int, socksPort: Int): String =
        "tunnel:\n  mtu: $mtu\n  ipv4: $TUN_IPV4\n  ipv6: '$TUN_IPV6'\n" +
            "socks5:\n  port: $socksPort\n  address: 127.0.0.1\n  udp: 'udp'\n" +
            "misc:\n  tcp-read-write-timeout: 300000\n  udp-read-write-timeout: 60000\n  log-level: warn\n"

    /**
     * Stops the reader first and then the core. A stop error is swallowed, and a null controller
     * is skipped, so calling `stop` with no session open does nothing harmful.
     */
    fun stop() {
        runCatching { TProxyService.TProxyStopService() }
        controller?.let { handler ->
            if (running || handler.isRunning) {
                try {
                    handler.stopLoop()
                } catch (e: Exception) {
                    Diag.shared.e("ядро не остановилось", e)
                }
            }
        }
        running = false
    }

    /**
     * Unlike the `running` property, this asks the native controller; an exception counts as not
     * running.
     */
    fun isRunning(): Boolean =
        runCatching { controller?.isRunning == true }.getOrDefault(false)

    // --- счётчики трафика (дельты за опрос, интегрированы за сессию) -------------------------

    /** Интегрировать дельты трафика ядра. Возвращает (вверх, вниз) байт за ТЕКУЩУЮ сессию. */
    fun refreshTraffic(): Pair<Long, Long> {
        if (running) {
            // The stats string is split into `;` entries of the form tag, direction, value, and
            // only the `proxy` tag counts. For example,
            // `proxy,uplink,1200;proxy,downlink,5000;direct,uplink,30` adds 1200 up and 5000 down.
            runCatching { controller?.queryAllOutboundTrafficStats() }.getOrNull()?.split(';')?.forEach { part ->
                val p = part.split(',', limit = 3)
                if (p.size == 3 && p[0] == "proxy") {
                    // A non-numeric value skips only that entry.
                    val v = p[2].toLongOrNull() ?: return@forEach
                    when (p[1]) {
                        "uplink" -> uplinkTotal += v
                        "downlink" -> downlinkTotal += v
                    }
                }
            }
        }
        return uplinkTotal to downlinkTotal
    }

    fun resetTraffic() {
        uplinkTotal = 0; downlinkTotal = 0
    }

    /** Пинг конфига через ЗАПУЩЕННОЕ ядро. -1 — сбой, не «сервер лёг». */
    fun measureDelay(url: String = AutoConnect.probeURL, timeoutSec: Int = 8): Long {
        // Returns -1 without a controller or an active session, matching the failure value of
        // `capped`.
        val handler = controller ?: return -1
        if (!running) return -1
        // Жёсткий потолок timeout+2 с на случай, если ядро зависнет на замере.
        return capped(timeoutSec + 2.0) {
            try {
                handler.measureDelay(url)
            } catch (_: Exception) {
                -1L
            }
        }
    }

    /** Грузит [url] через ПОДНЯТОЕ ядро: HTTP по локальному HTTP-инбаунду 10809. Код 1..499 — успех
     *  (время в мс), иначе -1 и причина в [lastCheckError]. */
    fun httpViaCore(url: String, timeoutMs: Int = 8000): Long {
        if (!running) return -1
        val start = System.currentTimeMillis()
        return try {
            // The request goes through the core's local HTTP inbound on `XrayConfig.httpPort`, so
            // the result reflects the proxied path.
            val conn = URL(url).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.httpPort)))
                as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", Http.userAgent)
            // Reading `responseCode` sends the request and waits for the headers. The measured
            // time covers connect and headers but no body.
            val code = conn.responseCode
            conn.disconnect()
            // Any status from 1 to 499 counts, because even a 404 proves the path works. A 404
            // after 320 ms returns 320, while a 503 returns -1 and records the code.
            if (code in 1..499) System.currentTimeMillis() - start else {
                lastCheckError = "ответ $code"; -1
            }
        } catch (e: Exception) {
            lastCheckError = e.message ?: e.javaClass.simpleName; -1
        }
    }

    /**
     * Not cleared on success, so it holds the most recent failure reason from `httpViaCore`.
     */
    @Volatile var lastCheckError: String = ""

    /** Грузит до [maxBytes] байт [url] через ПОДНЯТОЕ ядро и таймаутит по общему дедлайну
     *  [timeoutMs] (считая коннект и чтение). 0 — нет соединения или ответ 5xx, -2 — ответ не 200/206. */
    fun fetchViaCore(url: String, timeoutMs: Int, maxBytes: Int): Long {
        // -1 here means no session, which is distinct from 0 and -2 below.
        if (!running) return -1
        // One deadline for the whole call, covering connect, headers and body.
        val deadline = System.currentTimeMillis() + timeoutMs
        val conn = try {
            URL(url).openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.httpPort)))
                as HttpURLConnection
        } catch (_: Exception) {
            return 0L
        }
        var read = 0L
        return try {
            // The connect and header phases may use the full budget; the body loop then finds no
            // time left and returns 0 bytes.
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", Http.userAgent)
            val code = conn.responseCode
            if (code >= 500) 0L
            else if (code != 200 && code != 206) -2L
            else {
                val buf = ByteArray(16384)
                val input = conn.inputStream
                try {
                    // Stops at `maxBytes`, end of stream or the deadline. One read can overshoot
                    // by up to 16384 bytes, which the final clamp removes. For example, with
                    // `maxBytes` 20000, two reads reach 32768 and the method returns 20000.
                    while (read < maxBytes) {
                        val remaining = deadline - System.currentTimeMillis()
                        if (remaining <= 0) break
                        // Clamped to at least 1 ms, because a read timeout of 0 means wait
                        // forever.
                        conn.readTimeout = remaining.toInt().coerceAtLeast(1)
                        val n = input.read(buf)
                        if (n < 0) break
                        read += n
                    }
                } catch (_: Exception) {
                } finally {
                    runCatching { input.close() }
                }
                read.coerceAtMost(maxBytes.toLong())
            }
        } catch (_: Exception) {
            // Failures after the body started still report the bytes already read; earlier
            // failures give 0.
            read.coerceAtMost(maxBytes.toLong())
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    // Выполняет [block] в пуле probe-потоков и ждёт не дольше [limitSec]; по таймауту или сбою — -1.
    private fun capped(limitSec: Double, block: () -> Long): Long {
        // On timeout the future is cancelled with interruption and -1 is returned; a limit of 10.0
        // seconds becomes 10000 ms.
        val f = probes.submit<Long> { block() }
        return try {
            f.get((limitSec * 1000).toLong(), TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            f.cancel(true)
            -1L
        }
    }

    /**
     * Counts only the Java heap in use, not the native memory of the core.
     */
    fun memoryMB(): Double =
        (Runtime.getRuntime().run { totalMemory() - freeMemory() }) / 1048576.0

    /**
     * `shutdown` keeps `running` in step when the core stops on its own. The other callbacks do
     * nothing and return 0.
     */
    private inner class Callback : CoreCallbackHandler {
        override fun startup(): Long = 0
        override fun shutdown(): Long {
            running = false
            return 0
        }
        override fun onEmitStatus(code: Long, msg: String?): Long = 0
    }

    companion object {
        const val TUN_IPV4 = "10.10.10.1"
        const val TUN_IPV6 = "fd00:2626::1"

        /**
         * The only instance, because the constructor is private.
         */
        val shared = XrayEngine()

        @Volatile private var envReady = false

        /** Пул демон-потоков для проверок с жёстким таймаутом. */
        private val probes = Executors.newCachedThreadPool { r -> Thread(r, "vega-probe").apply { isDaemon = true } }

        /**
         * Set by the companion probes; `measureOutboundDelayCapped` clears it before each run.
         */
        @Volatile var lastProbeError: String = ""

        fun version(): String =
            try {
                // `!!` turns a null version into an exception, which is reported as `?` like any
                // native failure.
                Libv2ray.checkVersionX()!!
            } catch (_: Throwable) {
                "?"
            }

        fun coreLogFile(context: Context): File = File(context.filesDir, "xray-error.log")

        /** Последние [limit] строк лога ядра, похожих на ошибки, без префиксов времени. */
        fun coreErrors(context: Context, limit: Int = 8): List<String> =
            try {
                val file = coreLogFile(context)
                if (!file.exists()) {
                    emptyList()
                } else {
                    // Matching lines are trimmed up to the first `] ` (or kept whole if it is
                    // absent), then a leading bracketed number is removed, then cut to 240
                    // characters. For example, `[Warning] [123] dial failed` becomes `dial
                    // failed`.
                    file.readLines()
                        .filter { line ->
                            listOf("failed", "[Error]", "invalid", "rejected", "refused", "timeout", "EOF")
                                .any { line.contains(it) }
                        }
                        .takeLast(limit)
                        .map { line -> Regex("^\\[\\d+\\] ").replace(line.substringAfter("] ", line), "").take(240) }
                }
            } catch (_: Exception) {
                emptyList()
            }

        fun markCoreLog(context: Context, note: String) {
            try {
                // The separator line is only returned by `coreErrors` if the note itself contains
                // one of its keywords.
                coreLogFile(context).appendText("---- $note\n")
            } catch (_: Exception) {
            }
        }

        /** Пинг [config] отдельным экземпляром ядра. -1 — сбой, причина в [lastProbeError]. */
        fun measureOutboundDelay(
            context: Context,
            config: String,
            url: String = AutoConnect.probeURL
        ): Long {
            shared.ensureEnv(context)
            return try {
                // Uses neither `controller` nor `running`, so it works whether or not a session is
                // active.
                Libv2ray.measureOutboundDelay(config, url)
            } catch (e: Throwable) {
                lastProbeError = e.message ?: e.javaClass.simpleName
                -1L
            }
        }

        /** [measureOutboundDelay] с жёстким пределом [hardLimitSec]; по его истечении — -1. */
        fun measureOutboundDelayCapped(
            context: Context,
            config: String,
            url: String = AutoConnect.probeURL,
            hardLimitSec: Double = 10.0
        ): Long {
            shared.ensureEnv(context)
            lastProbeError = ""
            // Unlike `capped`, the future is not cancelled on timeout.
            val f = probes.submit<Long> { measureOutboundDelay(context, config, url) }
            return try {
                f.get((1000.0 * hardLimitSec).toLong(), TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
                // Truncated for the message only, so a limit of 10.5 seconds is reported as 10.
                val seconds = hardLimitSec.toInt()
                Diag.shared.w("проверка канала не уложилась в $seconds с — считаю неудачной")
                lastProbeError = "предел $seconds с"
                -1L
            }
        }
    }
}
