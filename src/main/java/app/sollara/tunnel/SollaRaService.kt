/*
 * Runs one VPN session at a time. Intents from the companion helpers reach onStartCommand, which
 * halts or calls begin. begin tears the old session down and launches connect on an IO coroutine.
 * connect refreshes the lists, orders the servers and lets AutoConnect find a working server and
 * variant, waiting out lost networks. up then builds the interface and starts XrayEngine. Session
 * fields change only under lock, and a worker whose Job is no longer `work` never publishes
 * anything. NetCb feeds network changes to maybeRestart.
 */
package app.sollara.tunnel

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import app.sollara.R
import app.sollara.core.AppInfo
import app.sollara.core.BadRoutes
import app.sollara.core.Diag
import app.sollara.core.DiagReport
import app.sollara.core.Failover
import app.sollara.core.GoodHere
import app.sollara.core.NetworkKind
import app.sollara.core.NetworkWatch
import app.sollara.core.RemoteSettings
import app.sollara.core.ReserveChannels
import app.sollara.core.ServerConfig
import app.sollara.core.ServerCountry
import app.sollara.core.SplitTunnel
import app.sollara.core.Store
import app.sollara.core.Variant
import app.sollara.core.Variants
import app.sollara.core.VegaAPI
import app.sollara.core.XrayConfig

import java.net.InetAddress

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VPN-служба: подбирает сервер и вариант, поднимает туннель через Xray,
 * держит уведомление со счётчиками и следит за сменой сети.
 */
class SollaRaService : VpnService() {

    /**
     * Each action is an intent to this same service. start, recover and switch use
     * startForegroundService, so onStartCommand must reach foreground() for them, and it does
     * through begin or the else branch. stop uses plain startService and makes no such promise.
     */
    companion object {
        private const val ACTION_START = "app.sollara.tunnel.START"
        private const val ACTION_STOP = "app.sollara.tunnel.STOP"
        private const val ACTION_RECOVER = "app.sollara.tunnel.RECOVER"
        private const val ACTION_SWITCH = "app.sollara.tunnel.SWITCH"
        private const val CHANNEL = "vpn"
        private const val NOTE_ID = 1

        /** Поднять туннель. */
        fun start(ctx: Context) { ctx.startForegroundService(intent(ctx, ACTION_START)) }

        /** Остановить туннель по воле человека. */
        fun stop(ctx: Context) { ctx.startService(intent(ctx, ACTION_STOP)) }

        /** Перезапустить туннель на текущем выборе. */
        fun recover(ctx: Context) { ctx.startForegroundService(intent(ctx, ACTION_RECOVER)) }

        /** Выбрать заново — с новой предпочтительной страной. */
        fun switchRoute(ctx: Context) { ctx.startForegroundService(intent(ctx, ACTION_SWITCH)) }

        private fun intent(ctx: Context, action: String) =
            Intent(ctx, SollaRaService::class.java).setAction(action)
    }

    val store: Store by lazy { Store.of(this) }
    internal val cm by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    /** Сеть под туннелем и её вид — ведёт NetCb. */
    @Volatile internal var underlying: Network? = null
    /**
     * Stays OTHER until NetCb reports a network. maybeRestart reads it after the settle delay to
     * confirm the new kind.
     */
    @Volatile internal var underlyingKind: String = NetworkKind.OTHER
    /** Ждущие возвращения сети; NetCb выполняет их при появлении годной сети. */
    internal val networkBackWaiters = ArrayList<Runnable>()
    /**
     * Set back to true on every registerNet, so each new registration starts again with a first
     * event.
     */
    internal var firstNetEvent = true
    /**
     * Replaced in registerNet with a settle time from remote settings. maybeRestart advances it
     * through observe and confirm.
     */
    internal var netWatch = NetworkWatch()

    /**
     * Main-thread handler for post and for maybeRestart's delayed check.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps a failed worker or ticker from cancelling its sibling. onDestroy cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards every change of the session below; the worker, the ticker and the main thread all take it.
    private val lock = Any()
    /**
     * Job of the session that may still publish. say, up and fail compare their own Job with it by
     * identity, and begin and halt replace or clear it.
     */
    private var work: Job? = null
    private var ticker: Job? = null
    private var netCb: NetCb? = null
    private var tun: ParcelFileDescriptor? = null
    /**
     * Non-null only while a tunnel is up: up sets it together with tun, and down clears both. halt
     * reads a null here with an active worker as a connect still in progress.
     */
    private var current: Pair<ServerConfig, Variant>? = null
    /**
     * Network kind and start time of the live session, which down uses to work out the session's
     * speed.
     */
    private var upKind = ""
    private var upAt = 0L
    private val nm by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }

    /** Выполнить на главном потоке. */
    internal fun post(r: Runnable) { main.post(r) }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before foreground() posts the first notification on it.
        nm.createNotificationChannel(ApiCompat.notificationChannel(
            CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
    }

    /**
     * A null intent, as on a sticky restart by the system, falls into the else branch. It starts a
     * fresh choice unless a session is already alive.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { halt(byUser = true); return START_NOT_STICKY }
            // With no live session, current is null, so a recover then makes a new choice just as
            // switch does.
            ACTION_RECOVER -> begin(current, R.string.t_restoring)
            ACTION_SWITCH -> begin(null, R.string.t_connecting)
            // A start while a session runs or is being chosen keeps it; only the foreground promise is kept.
            else -> if (work?.isActive == true || current != null) foreground() else begin(null, R.string.t_connecting)
        }
        // START_STICKY asks the system to restart the service after it is killed. Only an explicit
        // stop opts out.
        return START_STICKY
    }

    /**
     * The system took the VPN away. byUser = false leaves the wants-on flag set, unlike a stop
     * from the user.
     */
    override fun onRevoke() = halt(byUser = false)

    override fun onDestroy() {
        synchronized(lock) {
            work?.cancel(); work = null
            down()
            unregisterNet()
        }
        // The default status is published only if the state is not already disconnected, so
        // observers get no redundant update.
        if (TunnelState.status.value.state != "disconnected") TunnelState.status.value = TunnelStatus()
        // Cancelling the scope after the lock is released also stops the ticker and any worker
        // still unwinding.
        scope.cancel()
        super.onDestroy()
    }

    /** Начать сессию: на прежнем выборе [reuse] или с новым выбором. */
    private fun begin(reuse: Pair<ServerConfig, Variant>?, text: Int) {
        // Under the lock, the old worker is cancelled and its tunnel torn down before the new
        // worker is launched, so two sessions never share the interface or the core. registerNet
        // does nothing if a callback is already registered.
        synchronized(lock) {
            work?.cancel()
            down()
            TunnelState.status.value = TunnelStatus("connecting", getString(text))
            store.setWantsOn(true)
            registerNet()
            // The worker checks `work` under the same lock, so it always sees itself assigned here.
            work = scope.launch { connect(reuse) }
        }
        // Runs on every begin to keep the startForegroundService promise, even when the service is
        // already in the foreground.
        foreground()
    }

    /** Остановить всё; [byUser] — остановил человек. */
    private fun halt(byUser: Boolean) {
        synchronized(lock) {
            // Read before the worker is cancelled. An active worker with no tunnel yet means a
            // connect attempt was still running, so a user stop then gets the cancelled text.
            val connecting = work?.isActive == true && current == null
            work?.cancel(); work = null
            down()
            unregisterNet()
            if (byUser) {
                store.setWantsOn(false)
                if (connecting) TunnelState.lastError.value = getString(R.string.e_cancelled)
            }
            TunnelState.status.value = TunnelStatus()
        }
        // The notification is removed and the service ends only after the lock has been released.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Гасит ядро и туннель; скорость сессии уходит в наблюдения. Под [lock]. */
    private fun down() {
        // Runs only while holding lock, from begin, halt and onDestroy.
        ticker?.cancel(); ticker = null
        current?.let { (server, _) ->
            val now = BadRoutes.nowMs()
            // The second value of the pair is the downlink, in the same order that countTraffic
            // destructures.
            val received = XrayEngine.shared.refreshTraffic().second
            // Records the average download rate in bytes per second. For example, 5,000,000 bytes
            // over 10,000 ms gives 5,000,000 × 1000 / 10,000 = 500,000. The now > upAt check keeps
            // a zero interval from dividing by zero.
            if (now > upAt) store.rememberObserved(server.id, upKind, received * 1000 / (now - upAt), received, now)
        }
        XrayEngine.shared.stop()
        // Counters are zeroed after the core stops, so nothing from this session carries over.
        XrayEngine.shared.resetTraffic()
        // A failed close is ignored, so the fields below are still cleared.
        runCatching { tun?.close() }
        tun = null; current = null
    }

    private fun registerNet() {
        // At most one callback: a begin while one is registered keeps it and keeps its
        // NetworkWatch.
        if (netCb != null) return
        firstNetEvent = true
        // settleMs is netSettleSec in milliseconds; for example, 3 seconds gives 3000.
        netWatch = NetworkWatch(settleMs = (store.remoteSettings().netSettleSec * 1000).toLong())
        // Our own tunnel is left out, so NetCb only sees the networks under it.
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        netCb = NetCb(this).also { cb -> runCatching { cm.registerNetworkCallback(req, cb) } }
    }

    private fun unregisterNet() {
        // Unregister errors are ignored and netCb is cleared either way, so the next registerNet
        // registers anew.
        netCb?.let { cb -> runCatching { cm.unregisterNetworkCallback(cb) } }
        netCb = null
    }

    /** Смена сети: после успокоения и проверки вида сети туннель восстанавливается. */
    internal fun maybeRestart(kind: String) {
        // Only a WAIT step from NetworkWatch schedules a check; any other step ends here.
        if (netWatch.observe(kind, BadRoutes.nowMs()) != NetworkWatch.Step.WAIT) return
        // After settleMs, the main thread restores the tunnel on the same server and variant. It
        // does so only if the kind NetCb now reports confirms the change, remote settings allow a
        // restart and a tunnel is still up.
        main.postDelayed({
            if (netWatch.confirm(underlyingKind, BadRoutes.nowMs()) &&
                store.remoteSettings().restartCoreOnNetworkChange && current != null
            ) {
                Diag.shared.i("сеть сменилась на ${netWatch.settled} — восстанавливаю туннель")
                begin(current, R.string.t_restoring)
            }
        }, netWatch.settleMs)
    }

    /** Выбор и подъём; без сети ждёт её и пробует снова. */
    private suspend fun connect(reuseFirst: Pair<ServerConfig, Variant>?) {
        // This worker's own Job. It is passed to say, up and fail so that a cancelled or replaced
        // worker cannot publish.
        val me = currentCoroutineContext().job
        var reuse = reuseFirst
        // Each pass is one attempt. The loop repeats only after waiting for a network or after a
        // failed restore; otherwise it ends in success, failure or cancellation.
        while (currentCoroutineContext().isActive) {
            val kind = NetworkKind.current(this)
            val summary = AutoConnect.Summary()
            // Collects every probed server id and variant key, so that if none works, all of them
            // are marked bad together.
            val tried = ArrayList<Pair<String, String>>()
            // On the reuse path this stays the stored server list, and up uses it only to pick a
            // backup.
            var list = store.servers()
            // A reuse skips the refresh and probing and goes straight to up with a delay of 0.
            val found = reuse?.let { AutoConnect.Result(it.first, it.second, 0) } ?: run {
                refresh(me)
                val rem = store.remoteSettings()
                list = order(kind, rem)
                AutoConnect.findWorking(this, store, list, store.splitTunnel(),
                    remembered = { id -> store.rememberedVariant(id, kind) },
                    onProgress = { p ->
                        tried += p.server.id to p.variant.key
                        say(me, if (ReserveChannels.isReserve(p.server.name, rem.reserveNodes)) getString(R.string.t_backup)
                                else "${p.server.name} · ${p.variant.label} (${p.index}/${p.total})")
                    },
                    isCancelled = { !me.isActive },
                    isBad = { id, key -> BadRoutes.shared.isBad(id, key, BadRoutes.nowMs()) },
                    preferPorts = store.preferAltPorts(kind),
                    summary = summary,
                    networkAvailable = { NetworkKind.current(this) != NetworkKind.OTHER },
                    maxProbeFails = rem.probeGiveUpAfter,
                ) ?: if (summary.probeGaveUp) list.firstOrNull()?.let { s ->
                    // The probe itself looks broken here, so the real core gets the first server.
                    AutoConnect.Result(s, Variants.ordered(s, store.rememberedVariant(s.id, kind), rem.altPorts).first(), 0)
                } else null
            }
            // A cancelled worker leaves before touching any state.
            if (!me.isActive) return
            if (found == null) {
                // Without a network, the error is shown and the loop waits, then retries with the
                // same reuse value. Nothing is marked bad.
                if (summary.noNetwork) {
                    val rem = store.remoteSettings()
                    // noInternet comes with noNetwork set too, so it is told apart first.
                    val (err, reason, sec) = if (summary.noInternet) Triple(R.string.e_no_internet, R.string.t_no_internet, rem.noInternetQuietSec)
                                             else Triple(R.string.e_no_network, R.string.t_no_network, rem.noNetworkWaitSec)
                    TunnelState.lastError.value = getString(err)
                    waitNetwork(me, reason, sec)
                    continue
                }
                // All tried pairs are marked with one shared timestamp.
                val now = BadRoutes.nowMs()
                tried.forEach { (id, key) -> BadRoutes.shared.mark(id, key, now) }
                fail(me, getString(R.string.e_none_worked), kind, summary)
                return
            }
            // null means up succeeded or the session was replaced; either way this worker is done.
            val err = up(me, found, kind, list, summary) ?: return
            // A restore that cannot come up on the old choice makes the choice anew.
            if (reuse != null) { reuse = null; continue }
            fail(me, err, kind, summary)
            return
        }
    }

    /** Освежает подписку и шаблоны каналов, если устарели. */
    private suspend fun refresh(me: Job) {
        // The device id is set before any request this refresh makes.
        VegaAPI.deviceId = DiagReport.installId(store)
        if (store.subscriptionIsStale()) {
            say(me, getString(R.string.t_refresh_list))
            val r = fetchSubscriptionResult(store.subscriptionUrl(), this)
            if (r != null && r.ok) {
                store.setKnownCountries(r.countries)
                store.applySubscription(r.links)
                r.expireUnix?.let { store.setExpireUnix(it) }
                store.setKeyRejected(false)
            } else {
                // A 403 marks the key as rejected. Any other failure keeps the old list and only
                // tells the user.
                if (r?.statusCode == 403) store.setKeyRejected(true)
                say(me, getString(R.string.t_failed_refresh))
            }
        }
        val now = BadRoutes.nowMs()
        if (store.remoteChannelsAreStale(now)) {
            val p = fetchChannels()
            // A payload older than the stored version is dropped. One with an equal version is
            // saved again and refreshes the fetch time.
            if (p != null && p.version >= store.remoteChannelsVersion()) {
                store.saveRemoteChannels(p.version, p.templates, now, p.settingsJson)
                // Built-in links are rebuilt from the new templates only when an access key
                // exists.
                store.accessKey()?.let { store.setBuiltinLinks(store.channelLinks(it)) }
            }
        }
    }

    /**
     * Порядок перебора: по замеру, затем сработавший здесь сервер, затем выбранная страна,
     * резервные каналы — в конец.
     */
    private fun order(kind: String, rem: RemoteSettings): List<ServerConfig> {
        // The measured order is the base; good-here and then the country are moved to the front,
        // so later steps win the top places. Reserve nodes are moved to the end last of all.
        val now = BadRoutes.nowMs()
        // The country goes after good-here, so a new pick wins over the server that worked last.
        var list = AutoConnect.byMeasure(store, store.serversForConnect(rem.activePinHours, now), kind,
            rem.measureOrder, rem.measureTimeoutMs)
        list = GoodHere.putFirst(list, store.goodHere(kind, now, rem.lastGoodHours))
        list = ServerCountry.putFirst(list, store.preferredCountry(), rem.nodeCountry)
        return ReserveChannels.toEnd(list, rem.reserveNodes)
    }

    /** Ждёт сеть от NetCb не дольше [sec] секунд, с обратным отсчётом в статусе. */
    private suspend fun waitNetwork(me: Job, reason: Int, sec: Int) {
        // NetCb runs the registered Runnable when a usable network appears. That completes `back`
        // and ends the wait early.
        val back = CompletableDeferred<Unit>()
        val waiter = Runnable { back.complete(Unit) }
        synchronized(networkBackWaiters) { networkBackWaiters += waiter }
        try {
            // The status is updated once per second as a countdown: for sec = 30 it shows 30 down
            // to 1. A sec of 0 or less returns at once.
            for (left in sec downTo 1) {
                say(me, getString(reason) + " · " + getString(R.string.t_retry_in, left))
                if (withTimeoutOrNull(1000) { back.await() } != null) break
            }
        } finally {
            // The waiter is removed even on cancellation, so NetCb never runs a stale one.
            synchronized(networkBackWaiters) { networkBackWaiters -= waiter }
        }
    }

    /** Поднимает туннель на [res]; null — поднят (или сессию уже сменили), иначе текст ошибки. */
    private fun up(me: Job, res: AutoConnect.Result, kind: String, list: List<ServerConfig>,
                   summary: AutoConnect.Summary): String? {
        val rem = store.remoteSettings()
        val split = store.splitTunnel()
        val server = res.server
        val variant = res.variant
        // A backup server is picked only when this install falls in the failover cohort.
        // forceShare, when set, overrides the remote share.
        val backup = if (Failover.inCohort(DiagReport.installId(store), Failover.forceShare ?: rem.failoverShare))
            Failover.pickBackup(server, list, rem.reserveNodes) else null
        XrayEngine.shared.ensureEnv(this)
        // Once a probe passed only without socket keep-alive, the real config goes without it too.
        val cfg = XrayConfig.build(server, variant, split, verbose = store.verboseLog(),
            remote = if (AutoConnect.sockoptBroken) rem.copy(tcpKeepAliveIdleSec = 0, tcpKeepAliveIntervalSec = 0) else rem,
            plainDns = store.plainDns(), backup = backup)

        val b = Builder()
        try {
            // Tunnel addresses /24 and /64, with default routes for all IPv4 and IPv6, so every
            // app not excluded below goes through the tunnel.
            b.setSession(getString(R.string.app_name)).setMtu(rem.mtu)
                .addAddress(XrayEngine.TUN_IPV4, 24).addAddress(XrayEngine.TUN_IPV6, 64)
                .addRoute("0.0.0.0", 0).addRoute("::", 0)
            // excludeRoute and the IpPrefix constructor need API 33, so older systems get no
            // bypass routes.
            if (Build.VERSION.SDK_INT >= 33) {
                for (route in rem.bypassRoutes) {
                    // Entries take the form address/length; limit = 2 keeps everything after the
                    // first slash in len.
                    val (addr, len) = route.split("/", limit = 2)
                    // Only literal addresses, so building the prefix never asks DNS.
                    if (!SplitTunnel.looksLikeIp(addr)) continue
                    b.excludeRoute(ApiCompat.ipPrefix(InetAddress.getByName(addr), len.toInt()))
                }
            }
        } catch (e: Exception) {
            Diag.shared.e("туннель: система не приняла настройки", e)
            // A rejected setting ends this attempt with its message. connect then retries a failed
            // restore with a fresh choice.
            return getString(R.string.e_tun_settings, e.message ?: e.javaClass.simpleName)
        }
        // This app's own package is always excluded, so its own connections go around the tunnel.
        // ruApps join only when ruDirect is on, and distinct drops repeated entries.
        val apps = listOf(packageName) + split.bypassApps + (if (split.ruDirect) rem.ruApps else emptyList())
        for (app in apps.distinct()) {
            // An app that is not installed throws here and is simply skipped.
            try { b.addDisallowedApplication(app) } catch (_: Exception) {}
        }
        val reserve = ReserveChannels.isReserve(server.name, rem.reserveNodes)
        // A reserve channel shows as such on the main screen while it comes up.
        if (reserve) say(me, getString(R.string.status_backup))
        synchronized(lock) {
            // A session replaced meanwhile must not take over the interface of the new one.
            if (work !== me) return null
            // Establishing the interface, starting the core and setting the session fields happen
            // in one locked block. down, say and the ticker therefore never see a half-built
            // session.
            val fd = try {
                // establish returns null when the app is not prepared for VPN, and that case
                // becomes e_no_tun.
                b.establish()
            } catch (e: Exception) {
                return getString(R.string.e_vpn_create, e.message ?: e.javaClass.simpleName)
            } ?: return getString(R.string.e_no_tun)
            XrayEngine.markCoreLog(this, "${server.name} / ${variant.key}")
            // Zeroed right before start, so the status counters and down's speed count only this
            // session.
            XrayEngine.shared.resetTraffic()
            val err = XrayEngine.shared.start(this, cfg, fd, rem.mtu)
            if (err != null) {
                // On a core failure the new descriptor is closed and no session field has been set
                // yet.
                runCatching { fd.close() }
                return getString(R.string.e_core, err)
            }
            val now = BadRoutes.nowMs()
            tun = fd; current = server to variant; upKind = kind; upAt = now
            store.rememberVariant(server.id, variant.key, kind)
            store.rememberGoodHere(server.id, kind, now)
            // When the working variant carries its own port, alternate ports are preferred next
            // time on this network kind.
            store.setPreferAltPorts(variant.port != null, kind)
            TunnelState.status.value = TunnelStatus("connected", if (reserve) getString(R.string.status_backup) else "",
                serverName = server.name, variantLabel = variant.label, coreVersion = XrayEngine.version())
            show()
            // The ticker starts only after current is set, because it quits as soon as it finds
            // current null.
            ticker = scope.launch { countTraffic() }
        }
        Diag.shared.i("туннель поднят: ${server.name} / ${variant.label}" + (backup?.let { ", запасной ${it.name}" } ?: ""))
        // Logging and the report run outside the lock.
        DiagReport.send("connected", store, AppInfo.version, kind, XrayEngine.shared.memoryMB(), mapOf(
            "server" to server.name, "variant" to variant.key, "delayMs" to res.delayMs,
            "roundMs" to summary.roundMs, "backup" to (backup?.name ?: "")))
        return null
    }

    /** Раз в секунду — счётчики трафика в статус и уведомление. */
    private suspend fun countTraffic() {
        // Ticks once a second. down clears current, which ends the loop, and the lock keeps a tick
        // from publishing after down.
        while (currentCoroutineContext().isActive) {
            delay(1000)
            synchronized(lock) {
                if (current == null) return
                val (up, down) = XrayEngine.shared.refreshTraffic()
                // copy keeps the rest of the status and replaces only the two counters.
                TunnelState.status.value = TunnelState.status.value.copy(uplink = up, downlink = down)
                show()
            }
        }
    }

    /** Статус «подключаюсь» с текстом — только если [me] ещё текущая сессия. */
    private fun say(me: Job, text: String) {
        // Drops updates from a worker that is no longer `work`.
        synchronized(lock) {
            if (work !== me) return
            TunnelState.status.value = TunnelStatus("connecting", text)
            show()
        }
    }

    /** Неудача сессии [me]: причина на экран, отчёт и остановка. */
    private fun fail(me: Job, text: String, kind: String, summary: AutoConnect.Summary) {
        // JVM monitors are reentrant, so halt takes lock again while fail holds it. halt cancels
        // this very worker, which connect leaves right after fail returns. The report is sent
        // outside the lock, and only for the session that was current.
        synchronized(lock) {
            if (work !== me) return
            Diag.shared.w("подключение не удалось: $text")
            TunnelState.lastError.value = text
            halt(byUser = false)
        }
        DiagReport.send("connect_failed", store, AppInfo.version, kind, extra = mapOf(
            "error" to text, "probeFails" to summary.probeFails, "refused" to summary.refusedPorts.size,
            "roundMs" to summary.roundMs, "probe" to AutoConnect.lastProbeReason,
            "core" to XrayEngine.coreErrors(this).joinToString(" | ")))
    }

    private fun foreground() {
        val n = note()
        // Called from every start path, since a service started with startForegroundService must
        // enter the foreground soon after.
        if (Build.VERSION.SDK_INT >= 29) {
            // The type must be the one the manifest declares for this service.
            ApiCompat.startForeground(this, NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTE_ID, n)
        }
    }

    /**
     * Reusing NOTE_ID replaces the shown notification in place.
     */
    private fun show() = nm.notify(NOTE_ID, note())

    /** Уведомление по текущему состоянию туннеля, с кнопкой «отключить». */
    private fun note(): Notification {
        val s = TunnelState.status.value
        // A connected status shows the server and the traffic; any other state shows the app name
        // and the status text.
        val connected = s.state == "connected"
        // Tapping disconnect sends ACTION_STOP, which halts the service as a user stop.
        val stop = PendingIntent.getService(this, 0, intent(this, ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        return ApiCompat.notificationBuilder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(if (connected) getString(R.string.notif_connected, s.serverName) else getString(R.string.app_name))
            .setContentText(if (connected) getString(R.string.notif_traffic, formatBytes(this, s.uplink), formatBytes(this, s.downlink)) else s.text)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_notify),
                getString(R.string.notif_disconnect), stop).build())
            .build()
    }
}
