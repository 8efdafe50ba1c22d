package app.sollara.tunnel

import android.content.Context

import app.sollara.core.BadRoutes
import app.sollara.core.Diag
import app.sollara.core.MeasuredOrder
import app.sollara.core.NoNetwork
import app.sollara.core.RemoteSettings
import app.sollara.core.ServerConfig
import app.sollara.core.SpeedOrder
import app.sollara.core.SplitTunnelSettings
import app.sollara.core.Store
import app.sollara.core.Variant
import app.sollara.core.Variants
import app.sollara.core.XrayConfig

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.min

/// Автоматический подбор рабочего режима.
///
/// Перебирает сочетания сервер/вариант и проверяет каждое реальной пробой
/// через xray. Первое прошедшее проверку и возвращается зовущей стороне.
object AutoConnect {
    /// Проверочный URL: ответ 204 значит, что трафик через узел действительно идёт.
    const val probeURL = "https://www.gstatic.com/generate_204"

    /// Проверочный URL без DNS — по IP-адресу.
    const val probeURLNoDNS = "https://1.1.1.1/cdn-cgi/trace"
    /// Запасная проба: plaintext по адресу.
    const val probeURLPlain = "http://1.1.1.1/"
    /// Проба прошла только без keep-alive на сокете — дальше конфиг собирается без него.
    @Volatile var sockoptBroken = false

    /// Общий пул для параллельных проб доступности узлов.
    private val pool = Executors.newCachedThreadPool { r ->
        Thread(r, "vega-reach").apply { isDaemon = true }
    }

    /// Причина последней неудачной пробы — пойдёт в диагностику.
    @Volatile var lastProbeReason: String = ""

    /// Проверка «интернет в принципе»: true, если хоть один из хостов принял
    /// TCP-соединение. Пустой список считается живым интернетом.
    fun internetAlive(hosts: List<String> = NoNetwork.internetHosts,
                      port: Int = NoNetwork.INTERNET_PORT, timeoutMs: Int = NoNetwork.INTERNET_TIMEOUT_MS): Boolean {
        // An empty host list counts as reachable, so the caller never stops for lack of internet
        // on it.
        if (hosts.isEmpty()) return true
        val futures = hosts.map { h -> pool.submit(Callable { reachRaw(h, port, timeoutMs) }) }
        // Все ждут общего дедлайна; первый ответивший хост прекращает ожидание
        val deadline = System.currentTimeMillis() + timeoutMs + 1000
        val alive = futures.any { f ->
            val left = deadline - System.currentTimeMillis()
            // Futures are awaited in list order, not in completion order. Once the shared deadline
            // passes, each remaining future gets only 1 ms. With timeoutMs 2000 the whole wait is
            // capped at about 3000 ms.
            try { f.get(maxOf(1, left), TimeUnit.MILLISECONDS) } catch (_: Exception) { false }
        }
        // Remaining connects are cancelled with interrupt once an answer is found or the deadline
        // passes.
        futures.forEach { it.cancel(true) }
        return alive
    }

    /// TCP-соединение с узлом: успех и затраченное время в мс.
    fun reach(host: String, port: Int, timeoutMs: Int = 2000): Pair<Boolean, Int> {
        val started = System.currentTimeMillis()
        val ok = reachRaw(host, port, timeoutMs)
        return ok to (System.currentTimeMillis() - started).toInt()
    }

    private fun reachRaw(host: String, port: Int, timeoutMs: Int): Boolean = try {
        // The socket is closed whether connect succeeds or throws.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (e: Exception) { false }

    private fun round(servers: List<ServerConfig>, timeoutMs: Int): Map<String, Int> {
        val futures = servers.map { s -> s.id to pool.submit(Callable {
            reach(s.address, s.port, timeoutMs)
        }) }
        return futures.associate { (id, fut) ->
            val r = try {
                // The wait allows 1500 ms on top of the connect timeout, e.g. 2000 becomes 3500
                // ms. A future that overruns it counts as no answer.
                fut.get(timeoutMs + 1500L, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                fut.cancel(true); false to -1
            }
            // A successful connect is clamped to at least 1 ms, so a 0 ms measurement is not taken
            // for a node that did not answer.
            id to if (r.first) maxOf(r.second, 1) else -1
        }
    }

    /// Два круга замера; у каждого узла берём меньшее из удачных времён,
    /// -1 — узел не ответил ни разу.
    fun nodeLatencies(servers: List<ServerConfig>, timeoutMs: Int): Map<String, Int> {
        val a = round(servers, timeoutMs)
        val b = round(servers, timeoutMs)
        // Results are keyed by id, so servers sharing an id end up with a single entry.
        return (a.keys + b.keys).associateWith { id ->
            val x = a[id] ?: -1; val y = b[id] ?: -1
            // Example: rounds of 120 and 90 give 90; 120 and -1 give 120; -1 and -1 give -1.
            when { x > 0 && y > 0 -> min(x, y); x > 0 -> x; y > 0 -> y; else -> -1 }
        }
    }

    /// Учитывает наблюдённые в этой сети скорости; без них порядок не меняется.
    private fun bySpeedWithinNode(store: Store, servers: List<ServerConfig>,
                              network: String): List<ServerConfig> {
        val sp = store.observedSpeeds(network, BadRoutes.nowMs())
        if (sp.isEmpty()) return servers
        return SpeedOrder.withinNode(servers, sp, { it.id }, { it.address })
    }

    /// Перемер узлов и перестановка списка. Сначала берётся сохранённый замер
    /// для этой сети, иначе узлы меряются заново. Узлы без ответа не удаляются.
    fun byMeasure(store: Store, servers: List<ServerConfig>, network: String,
                  enabled: Boolean, timeoutMs: Int): List<ServerConfig> {
        // With zero or one server there is nothing to reorder, so nothing is measured or saved.
        if (!enabled || servers.size <= 1) return servers
        val now = BadRoutes.nowMs()
        val mem = store.reachMeasured(network, now)
        // A saved measurement for this network is used as is, with no new connections made.
        if (mem.isNotEmpty()) return bySpeedWithinNode(store, MeasuredOrder.reorder(servers, mem), network)

        val fresh = nodeLatencies(servers, timeoutMs)
        val answered = fresh.values.count { it > 0 }
        // An all-silent measurement is not saved, so the next call measures again instead of
        // reusing it.
        if (answered == 0) {
            // Не ответил никто — порядок не трогаем и замер не сохраняем
            Diag.shared.w("замер: ни один узел не ответил — порядок оставляю как есть")
            return servers
        }
        store.saveReach(fresh, network, now)
        val ordered = bySpeedWithinNode(store, MeasuredOrder.reorder(servers, fresh), network)
        val top = ordered.take(3).joinToString(", ") { s ->
            val ms = fresh[s.id] ?: -1
            if (ms > 0) "${s.name} $ms мс" else s.name
        }
        val range = fresh.values.filter { it > 0 }.sorted()
        val span = if (range.isEmpty()) "" else " (от ${range.first()} до ${range.last()} мс)"
        Diag.shared.i("замер: ответили $answered из ${servers.size}$span, впереди $top")
        return ordered
    }

    /// Реальная проба: собираем xray-конфигурацию для сервера и варианта
    /// и дёргаем проверочный URL. Время ответа в мс либо -1.
    fun probe(context: Context, store: Store,
              server: ServerConfig,
              variant: Variant, split: SplitTunnelSettings,
              limitSec: Double? = null): Long {
        // Жёсткий предел одной пробы — из аргумента или из настроек
        val rem = store.remoteSettings()
        // An explicit limitSec overrides the hard limit from settings.
        val limit = limitSec ?: rem.probeHardLimitSec
        val t0 = System.currentTimeMillis()
        // Причина каждого отказа — для lastProbeReason
        val reasons = mutableListOf<String>()

        fun attempt(probeRemote: RemoteSettings, url: String, label: String): Long {
            val cfg = XrayConfig.build(server, variant, split, remote = probeRemote, withTun = false,
                plainDns = store.plainDns())
            val ms = XrayEngine.measureOutboundDelayCapped(context, cfg, url, limit)
            if (ms <= 0) reasons += "$label: ${XrayEngine.lastProbeError.ifEmpty { "вернуло $ms" }}"
            return ms
        }

        // sockoptBroken is shared across all servers and runs. Once set, every later probe drops
        // the keep-alive settings from the start.
        var delay = attempt(if (sockoptBroken) rem.copy(tcpKeepAliveIdleSec = 0, tcpKeepAliveIntervalSec = 0) else rem,
            probeURL, if (sockoptBroken) "https без sockopt" else "https")
        if (delay <= 0) delay = attempt(if (sockoptBroken) rem.copy(tcpKeepAliveIdleSec = 0, tcpKeepAliveIntervalSec = 0) else rem,
            probeURLPlain, "http по адресу")
        // The third attempt runs only while sockoptBroken is still false. It retries https only,
        // not the plain-address URL.
        if (delay <= 0 && !sockoptBroken) {
            // Повтор без sockopt; если так проходит — дальше конфиг собирается без него.
            val direct = attempt(rem.copy(tcpKeepAliveIdleSec = 0, tcpKeepAliveIntervalSec = 0),
                probeURL, "https без sockopt")
            if (direct > 0) {
                sockoptBroken = true
                Diag.shared.w("проба прошла только без keep-alive на сокете — дальше собираю конфиг без него")
                delay = direct
            }
        }
        // On success the reason is cleared. On failure it holds the elapsed ms and every attempt's
        // reason joined by " | ".
        lastProbeReason = if (delay > 0) "" else "${System.currentTimeMillis() - t0} мс: ${reasons.joinToString(" | ")}"
        // Any non-positive delay is reported as -1.
        return if (delay > 0) delay else -1
    }

    class Result(val server: ServerConfig, val variant: Variant, val delayMs: Long)

    /// Что сейчас проверяется — для экрана.
    class Progress(val server: ServerConfig, val variant: Variant,
                   val index: Int, val total: Int)

    /// Итог прогона — пойдёт в отчёт.
    class Summary {
        val refusedPorts = ArrayList<String>()   // «сервер:порт», не принявшие соединение
        val refusedMain = ArrayList<String>()    // серверы, чей основной порт не принял соединение
        var workedPort: Int? = null              // на каком порту нашлось рабочее
        var noNetwork: Boolean = false           // перебор остановлен из-за отсутствия сети
        var instantFails: Int = 0                // сколько мгновенных отказов было подряд
        var probeFails: Int = 0                  // сколько сочетаний с открытым портом не прошли пробу
        var probeGaveUp: Boolean = false         // перебор прерван по лимиту неудачных проб
        var noInternet: Boolean = false          // молчат и узлы, и проверочные хосты интернета
        var internetReachable: Boolean? = null   // итог проверки интернета (null — не дошло до неё)
        var roundMs: Int = 0                     // сколько занял перебор — диагностика
    }

    /// Перебирает сочетания сервер/вариант в порядке плана и возвращает первое,
    /// прошедшее пробу; null — ничего не нашлось либо перебор остановлен.
    ///
    /// Если быстрая проба включена, неудачные сочетания проверяются вторым
    /// заходом с полным лимитом времени.
    fun findWorking(context: Context, store: Store,
                    servers: List<ServerConfig>,
                    split: SplitTunnelSettings,
                    remembered: (String) -> String?,
                    onProgress: (Progress) -> Unit = {},
                    isCancelled: () -> Boolean = { false },
                    isBad: (String, String) -> Boolean = { _, _ -> false },
                    preferPorts: Boolean = false,
                    summary: Summary? = null,
                    networkAvailable: () -> Boolean = { true },
                    maxProbeFails: Int = 0): Result? {
        // Длительность прогона пишется в summary на любом выходе
        val started = System.currentTimeMillis()
        try {
        // With no network the run stops before building a plan, and only noNetwork and roundMs are
        // set.
        if (!networkAvailable()) {
            summary?.noNetwork = true
            Diag.shared.w("подбор: у телефона нет сети — не перебираю")
            return null
        }
        val rem = store.remoteSettings()
        val instantFailLimit = rem.noNetworkInstantFails
        val internetCheckAfter = rem.internetCheckAfterRefusals
        var plan = Variants.plan(servers, remembered,
            isBad = isBad,
            altPorts = rem.altPorts, preferPorts = preferPorts).toMutableList()
        if (plan.isEmpty()) {
            Diag.shared.w("подбор: нечего проверять — ни одного сервера")
            return null
        }
        // Deferred entries are counted only for the log line; they stay in the plan.
        val faded = plan.count { isBad(it.server.id, it.variant.key) }
        Diag.shared.i("подбор: серверов ${servers.size}, сочетаний ${plan.size}" +
               (if (faded != 0) ", из них отложенных $faded" else "") +
               (if (preferPorts) ", в этой сети начинаю с запасных портов" else ""))
        val deadPorts = mutableSetOf<String>()   // «адрес:порт», не принявшие соединение
        val alive = mutableSetOf<String>()       // «адрес:порт», уже принявшие соединение
        val fastSec = rem.probeFastSec
        val hard = rem.probeHardLimitSec
        // Fast mode runs only if the short limit is positive and below the hard one. Otherwise a
        // single pass uses the hard limit and nothing is deferred.
        val fast = fastSec > 0 && fastSec < hard
        val deferred = mutableListOf<Pair<ServerConfig, Variant>>()  // не прошли быстрый заход — для второго
        var networkStrikes = 0      // мгновенных отказов подряд
        var refusals = 0            // отказов соединения подряд
        var i = 0
        var probeFails = 0          // сочетания с открытым портом, не прошедшие пробу
        var internetProven = false  // интернет проверяется один раз за прогон
        while (i < plan.size) {
            val att = plan[i]
            // i is advanced first, so Progress.index is 1-based and subList(i) excludes the
            // current entry.
            i += 1
            if (isCancelled()) return null
            val eff = Variants.apply(att.server, att.variant)
            val portKey = "${eff.address}:${eff.port}"
            // The key is the effective address and port, so one silent port skips every later
            // variant or server that resolves to it.
            if (portKey in deadPorts) {
                Diag.shared.i("подбор: ${att.server.name} / ${att.variant.key} — пропускаю, ${eff.port} молчит")
                continue
            }
            // A port that has answered once is not connected to again in this run.
            if (portKey !in alive) {
                val (open, pMs) = reach(eff.address, eff.port)
                if (!open) {
                    deadPorts.add(portKey)
                    refusals += 1
                    // Мгновенный отказ (меньше 100 мс) — признак отсутствия сети; медленный обрывает серию
                    if (pMs < NoNetwork.INSTANT_MS) networkStrikes += 1 else networkStrikes = 0
                    if (NoNetwork.looksLikeNoNetwork(networkStrikes, instantFailLimit)) {
                        summary?.noNetwork = true; summary?.instantFails = networkStrikes
                        Diag.shared.w("подбор: $networkStrikes мгновенных отказа подряд ($pMs мс) — сети нет, перебор останавливаю")
                        return null
                    }
                    // После нескольких отказов подряд проверяем, есть ли интернет вообще
                    if (!internetProven && internetCheckAfter > 0 && refusals >= internetCheckAfter) {
                        val inetUp = internetAlive()
                        summary?.internetReachable = inetUp
                        when (NoNetwork.verdict(refusals, internetCheckAfter, inetUp)) {
                            NoNetwork.Verdict.NO_INTERNET -> {
                                summary?.noNetwork = true; summary?.noInternet = true
                                Diag.shared.w("подбор: " + refusals + " наших адреса подряд молчат и рунет тоже (" +
                                    NoNetwork.internetHosts.joinToString(", ") + ") — интернета нет, перебор останавливаю, узлы не виню")
                                return null
                            }
                            NoNetwork.Verdict.BLOCKED ->
                                Diag.shared.w("подбор: наши адреса молчат, а рунет отвечает — похоже на блокировку, перебор продолжаю")
                            NoNetwork.Verdict.UNKNOWN -> {}
                        }
                        // This is set whatever the verdict, so internet reachability is checked at
                        // most once per run.
                        internetProven = true
                    }
                    if (att.variant.port == null) {
                        // Основной порт узла не открыт — оставшиеся сочетания
                        // перестраиваются в пользу его запасных портов.
                        summary?.refusedMain?.add(att.server.name)
                        // Only the part after the current entry is rebuilt; the first i entries
                        // stay, so i continues into the reordered remainder.
                        val after = Variants.afterRefusal(plan.subList(i, plan.size).toList(), att.server.id)
                        plan = (plan.subList(0, i) + after).toMutableList()
                        Diag.shared.i("подбор: ${att.server.name} не принимает соединение на ${eff.port} — пробую его запасные порты")
                    } else {
                        summary?.refusedPorts?.add("${att.server.name}:${eff.port}")
                        Diag.shared.i("подбор: ${att.server.name}:${eff.port} не принимает соединение")
                    }
                    continue
                }
                alive.add(portKey)
                // An open port breaks both refusal series.
                refusals = 0
                networkStrikes = 0   // сеть ответила — серии отказов обрываются
            }
            // Progress is reported only for combinations whose port accepted a connection.
            onProgress(Progress(att.server, att.variant, i, plan.size))
            // Быстрый заход — с коротким лимитом, неудачные уходят во второй заход
            val limit = if (fast) fastSec else hard
            val ms = probe(context, store, att.server, att.variant, split, limitSec = limit)
            // Failures are kept for a second pass only in fast mode.
            if (ms <= 0 && fast) deferred.add(att.server to att.variant)
            if (ms > 0)
                return Result(att.server, att.variant, ms).also {
                    summary?.workedPort = eff.port
                    Diag.shared.i("рабочий режим: ${att.server.name} / ${att.variant.label}, $ms мс")
                }
            Diag.shared.i("подбор: ${att.server.name} / ${att.variant.key} — не отвечает ($lastProbeReason)")
            probeFails += 1
            summary?.probeFails = probeFails
            // A maxProbeFails of 0 turns the limit off. Refused ports do not add to or reset
            // probeFails.
            if (maxProbeFails > 0 && probeFails >= maxProbeFails) {
                summary?.probeGaveUp = true
                Diag.shared.w("подбор: проба молчит у $probeFails живых сочетаний подряд — перебор прерываю, дальше настоящим ядром")
                return null
            }
        }
        // The second pass skips the port check and does not count probe failures. It ends on
        // cancellation or on the first success.
        if (deferred.isNotEmpty()) {
            // Второй заход — с полным лимитом времени
            Diag.shared.i("подбор: быстрый заход никого не нашёл — иду второй раз, терпеливо (${deferred.size} сочетаний по ${hard.toInt()} с)")
            for ((di, pair) in deferred.withIndex()) {
                if (isCancelled()) return null
                onProgress(Progress(pair.first, pair.second, di + 1, deferred.size))
                val ms = probe(context, store, pair.first, pair.second, split, limitSec = hard)
                if (ms > 0) {
                    val dEff = Variants.apply(pair.first, pair.second)
                    summary?.workedPort = dEff.port
                    Diag.shared.i("рабочий режим (второй заход): ${pair.first.name} / ${pair.second.label}, $ms мс")
                    return Result(pair.first, pair.second, ms)
                }
            }
        }
        Diag.shared.w("подбор: ни одно сочетание не заработало")
        return null
        } finally {
            // This runs on every exit, including early returns and cancellation, so roundMs is
            // always filled when a summary is given.
            summary?.run { roundMs = (System.currentTimeMillis() - started).toInt() }
        }
    }
}
