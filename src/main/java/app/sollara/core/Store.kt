package app.sollara.core

import android.content.Context

/** Persistent app state kept as strings in a [KeyValueStorage]. */
class Store(
    private val s: KeyValueStorage
) {

    companion object {
        const val KEY_ACCESS = "vega_key"
        const val KEY_ACCOUNT_LOGIN = "account_login"
        const val KEY_ACTIVE = "active"
        const val KEY_ACTIVE_AT = "active_at"
        const val KEY_AUTO = "auto_select"
        const val KEY_COUNTRY = "country"
        const val KEY_COUNTRY_NOTE = "country_note"
        const val KEY_DIAG_ID = "diag_install_id"
        const val KEY_DIAG_OFF = "diag_reports_off"
        const val KEY_DIAG_QUEUE = "diag_queue"
        const val KEY_EXPIRE = "vega_expire"
        const val KEY_GOOD_HERE = "good_here"
        const val KEY_HIDDEN = "hidden"
        const val KEY_KNOWN_COUNTRIES = "countries"
        const val KEY_LINKS = "links"
        const val KEY_OBSERVED = "observed_speed"
        const val KEY_PLAIN_DNS = "plain_dns"
        const val KEY_PORTS_FIRST = "ports_first"
        const val KEY_REACH = "reach"
        const val KEY_REJECTED = "vega_rejected"
        const val KEY_REMOTE_AT = "remote_at"
        const val KEY_REMOTE_SETTINGS = "remote_settings"
        const val KEY_REMOTE_TPL = "remote_templates"
        const val KEY_REMOTE_VER = "remote_version"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_ST_APPS = "st_apps"
        const val KEY_ST_DIRECT = "st_direct"
        const val KEY_ST_ENABLED = "st_enabled"
        const val KEY_ST_PROXY = "st_proxy"
        const val KEY_ST_RU = "st_ru"
        const val KEY_SUB_AT = "sub_at"
        const val KEY_SUB_LINKS = "sub_links"
        const val KEY_SUB_URL = "subscription"
        const val KEY_VARIANTS = "variants"
        const val KEY_VERBOSE = "verbose_log"
        const val KEY_VERBOSE_UNTIL = "verbose_log_until"
        const val KEY_WANTS_ON = "wants_on"

        /** How long an observed speed stays trusted. */
        const val OBSERVED_FRESH_MS: Long = 7L * 24 * 60 * 60 * 1000
        /** Minimum received bytes to count a run as a speed sample. */
        const val OBSERVED_MIN_BYTES: Long = 20L * 1024 * 1024
        /** Separator of list entries in stored values. */
        const val SEP = "\n"
        /** How long a measured reach copy stays trusted. */
        const val REACH_TTL_SEC = 30 * 60

        @Volatile private var instance: Store? = null

        /** A pasted subscription may be base64 or plain text, one link per line. */
        fun expand(raw: String): List<String> {
            // A paste that is not valid base64 falls back to the raw text.
            val trimmed = raw.trim()
            val decoded = Base64Compat.decodeToString(trimmed) ?: trimmed
            // Decoded text without "://" holds no links, so the undecoded text is split instead.
            val body = if (decoded.contains("://")) decoded else trimmed
            // Splitting on both '\n' and '\r' handles CRLF line endings; the blank pieces are
            // dropped.
            return body.split('\n', '\r').map(String::trim).filter(String::isNotEmpty)
        }

        /** Process-wide store. */
        fun of(context: Context): Store {
            // This fast path skips the lock once the instance exists; @Volatile makes that read
            // see a fully built Store.
            instance?.let { return it }
            return synchronized(this) {
                // The application context is stored so that the process-wide instance does not
                // hold an Activity.
                instance ?: Store(PrefsStorage(context.applicationContext)).also {
                    instance = it
                }
            }
        }
    }

    /**
     * A missing key and an empty value both give an empty list. Blank entries are skipped but kept
     * entries are not trimmed. Entries must not contain SEP.
     */
    private fun list(key: String): List<String> =
        (s.string(key) ?: "").split(SEP).filter { it.trim().isNotEmpty() }

    private fun setList(key: String, v: List<String>) {
        s.set(key, v.joinToString(SEP))
    }

    /**
     * Only "1" or "true" read as true; any other stored text reads as false, and a missing key
     * gives the default.
     */
    private fun bool(key: String, d: Boolean): Boolean =
        s.string(key)?.let { it == "1" || it == "true" } ?: d

    private fun setBool(key: String, v: Boolean) {
        s.set(key, if (v) "1" else "0")
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private fun long(key: String): Long = s.string(key)?.toLongOrNull() ?: 0L

    private fun setLong(key: String, v: Long) {
        s.set(key, v.toString())
    }

    fun links(): List<String> = list(KEY_LINKS)
    fun subscriptionLinks(): List<String> = list(KEY_SUB_LINKS)

    private fun hidden(): Set<String> = list(KEY_HIDDEN).toSet()

    fun servers(): List<ServerConfig> {
        val hidden = hidden()
        val seen = HashSet<String>() // subscription and pasted link may duplicate
        // Manual links come before subscription links, so on a duplicate id the manual entry is
        // kept.
        return (links() + subscriptionLinks()).mapNotNull { ServerLink.parse(it) }
            // Retired addresses are dropped even from manual lists.
            .filter { it.address !in BuiltinChannels.retiredAddresses }
            .filter { it.id !in hidden && seen.add(it.id) }
    }

    /**
     * Adds one or many links. Returns how many were merged in; links whose id is
     * already present are skipped.
     */
    fun addLink(raw: String): Int {
        // When the text is not a subscription, it is tried as one link.
        val incoming = ServerLink.parseSubscription(raw).ifEmpty {
            ServerLink.parse(raw)?.let { listOf(it) } ?: emptyList()
        }
        if (incoming.isEmpty()) return 0

        val current = links().toMutableList()
        // Ids already stored; ids.add below also drops duplicates within the same paste.
        val ids = current.mapNotNull { ServerLink.parse(it)?.id }.toHashSet()
        var merged = 0
        // A subscription paste is split into its lines; a single link is kept trimmed.
        val isSubscription = ServerLink.parseSubscription(raw).isNotEmpty()

        for (line in if (isSubscription) expand(raw) else listOf(raw.trim())) {
            val link = ServerLink.parse(line) ?: continue
            // Only lines whose id is new are stored, in their original text.
            if (ids.add(link.id)) {
                current.add(line)
                merged++
            }
        }
        if (merged > 0) {
            setList(KEY_LINKS, current)
            // With no active pin, the first stored manual link becomes active, which is not
            // necessarily one just added.
            if (activeId() == null) setActiveId(ServerLink.parse(current[0])?.id)
        }
        return merged
    }

    /** Removes an entry by id: hides channel rows, deletes manual rows. */
    fun removeServer(id: String) {
        // Every manual row with this id is removed.
        setList(KEY_LINKS, links().filter { ServerLink.parse(it)?.id != id })
        // Manual rows die with this line; channel rows would return on the next
        // refresh, so those only get hidden from display.
        if (subscriptionLinks().any { ServerLink.parse(it)?.id == id }) {
            // The hidden list is written before the new active server is chosen, so the removed id
            // is not picked again.
            setList(KEY_HIDDEN, (hidden() + id).toList())
        }
        if (activeId() == id) setActiveId(servers().firstOrNull()?.id)
        // Only the entry keyed by the bare id is dropped.
        forgetVariant(id)
    }

    // ---- Active server ----

    fun activeId(): String? = s.string(KEY_ACTIVE)

    fun setActiveId(id: String?) {
        // The pin time is stamped even when the id is cleared.
        s.set(KEY_ACTIVE, id)
        // Remember when the pin was set.
        setLong(KEY_ACTIVE_AT, now())
    }

    /** When the active pin was last set, or 0 when never. */
    fun activeSetAt(): Long = long(KEY_ACTIVE_AT)

    /** Whether the active pin is still fresh; hours <= 0 means it never expires. */
    fun activePinIsFresh(hours: Int, nowMs: Long): Boolean {
        if (hours <= 0) return true
        val set = activeSetAt()
        if (set == 0L) return true // pin time unknown
        // Example: hours = 12 gives a limit of 43,200,000 ms. Multiplying by a Long literal keeps
        // large hour counts from overflowing Int.
        return nowMs - set < hours * 3_600_000L
    }

    /** Falls back to the first entry when the saved id is gone. */
    fun activeServer(): ServerConfig? {
        val all = servers()
        // A saved id that is hidden, retired or removed falls through to the first server.
        return all.firstOrNull { it.id == activeId() } ?: all.firstOrNull()
    }

    /**
     * Connect order: a fresh active pin goes first; otherwise servers follow the
     * subscription's order, then the rest.
     */
    fun serversForConnect(pinHours: Int = 0, nowMs: Long = System.currentTimeMillis()): List<ServerConfig> {
        val all = servers()
        if (all.isEmpty()) return emptyList()

        // The active server goes first while the choice is still fresh.
        val active = activeServer()
        // With the default pinHours of 0 the pin is always fresh, so the active server leads
        // whenever one exists.
        if (active != null && activePinIsFresh(pinHours, nowMs)) {
            return listOf(active) + all.filter { it.id != active.id }
        }

        // Subscription order first; manual entries follow.
        val channelOrder = mutableListOf<ServerConfig>()
        val channelSeen = HashSet<String>()
        for (line in subscriptionLinks()) {
            val id = ServerLink.parse(line)?.id ?: continue
            if (!channelSeen.add(id)) continue
            // Ids that are hidden or retired are absent from all and are skipped here. They stay
            // in channelSeen, so they are not added again below.
            channelOrder += all.firstOrNull { it.id == id } ?: continue
        }
        // Manual entries that are not in the subscription follow, in servers() order.
        return channelOrder + all.filter { it.id !in channelSeen }
    }

    /** ISO 3166-1 alpha-2 or "" for auto; non-country values are ignored. */
    fun preferredCountry(): String = (s.string(KEY_COUNTRY) ?: "").uppercase()

    fun setPreferredCountry(code: String) {
        val normalized = code.trim().uppercase()
        // Anything that is not two letters after trimming clears the choice, which means auto.
        s.set(KEY_COUNTRY, if (normalized.length == 2) normalized else null)
    }

    // ---- Measured server order keyed by network kind ----

    /** Saves measured delays by server id, stamped with the network and time. */
    fun saveReach(ms: Map<String, Int>, network: String, nowMs: Long) {
        // An empty measurement leaves the previous saved copy in place.
        if (ms.isEmpty()) return
        val stamp = network.ifEmpty { "any" }
        // The header row comes first, e.g. network "" at 5000 ms gives "@any|5000", followed by
        // rows like "a=120".
        val rows = mutableListOf("@$stamp|$nowMs")
        for (id in ms.keys.sorted()) rows += "$id=${ms[id]}" // stable ties, not map order
        setList(KEY_REACH, rows)
    }

    /**
     * Fresh saved delays; with a network given, only when they were measured on
     * that network.
     */
    private fun reachRows(nowMs: Long, ttlSec: Int, network: String?): Map<String, Int> {
        val saved = list(KEY_REACH)
        // Without the "@" header as the first row, the saved copy is ignored.
        val meta = saved.firstOrNull()?.takeIf { it.startsWith("@") } ?: return emptyMap()
        val parts = meta.substring(1).split("|")
        if (parts.size != 2) return emptyMap()
        // A null network skips the network match; an empty one matches the "any" stamp.
        if (network != null && parts[0] != network.ifEmpty { "any" }) return emptyMap()
        val at = parts[1].toLongOrNull() ?: return emptyMap()
        // With the default ttlSec of 1800 the limit is 1,800,000 ms; a copy exactly that old
        // already counts as stale.
        if (nowMs - at >= ttlSec * 1000L) return emptyMap()
        return saved.drop(1).mapNotNull { row ->
            val cut = row.lastIndexOf('=')
            if (cut < 0) null else row.substring(cut + 1).toIntOrNull()?.let { row.substring(0, cut) to it }
        }.toMap()
    }

    /** Measured delays by server id for this network, or empty when none are fresh. */
    fun reachMeasured(network: String, nowMs: Long, ttlSec: Int = REACH_TTL_SEC): Map<String, Int> =
        reachRows(nowMs, ttlSec, network)

    /** Measured delays by server id from whatever network they were measured on. */
    fun reachAnyNetwork(nowMs: Long, ttlSec: Int = REACH_TTL_SEC): Map<String, Int> =
        reachRows(nowMs, ttlSec, null)

    /** Drops the saved reach copy. */
    fun forgetReach() {
        s.set(KEY_REACH, null)
    }

    // ---- Country codes observed from channel mirrors ----

    fun knownCountries(): List<String> = list(KEY_KNOWN_COUNTRIES)

    fun setKnownCountries(v: List<String>) {
        val codes = v.map { it.uppercase() }.filter { it.length == 2 }
        // An input with no valid codes keeps the previously saved list.
        if (codes.isNotEmpty()) setList(KEY_KNOWN_COUNTRIES, codes)
    }

    /** Free-form note about the country choice, or "". */
    fun countryNote(): String = s.string(KEY_COUNTRY_NOTE) ?: ""

    fun setCountryNote(v: String) {
        // An empty note removes the key.
        s.set(KEY_COUNTRY_NOTE, v.ifEmpty { null })
    }

    // ---- Remembered working variant by server id ----

    private fun variantMap(): MutableMap<String, String> =
        list(KEY_VARIANTS).mapNotNull { row ->
            val cut = row.indexOf('=')
            // The first '=' splits id from variant. Rows with no '=' or an empty id are dropped.
            if (cut <= 0) null else row.substring(0, cut) to row.substring(cut + 1)
        }.toMap().toMutableMap()

    private fun saveVariantMap(m: Map<String, String>) {
        setList(KEY_VARIANTS, m.keys.sorted().map { "$it=${m[it]}" })
    }

    /**
     * An empty network maps to the bare id, the same slot as the server's last variant.
     */
    private fun variantKey(serverId: String, network: String) =
        if (network.isEmpty()) serverId else "$serverId@$network"

    /** The working variant recorded for this network, else the server's last one. */
    fun rememberedVariant(serverId: String, network: String = ""): String? {
        val m = variantMap()
        return m[variantKey(serverId, network)] ?: m[serverId]
    }

    /** Records a working variant for this network and as the server's last one. */
    fun rememberVariant(serverId: String, key: String, network: String) {
        val m = variantMap()
        m[variantKey(serverId, network)] = key
        // The bare id always holds the most recent variant, so it serves as the fallback on any
        // network.
        m[serverId] = key
        saveVariantMap(m)
    }

    private fun forgetVariant(serverId: String) {
        val m = variantMap()
        m.remove(serverId)
        saveVariantMap(m)
    }

    // ---- Actual winner by exact network kind ----

    /** Remembers the server that worked on this network; keeps the 20 newest networks. */
    fun rememberGoodHere(serverId: String, network: String, nowMs: Long) {
        if (network.isEmpty() || serverId.isEmpty()) return
        // Any older row for this network is replaced, so each network has one row.
        val rows = list(KEY_GOOD_HERE).mapNotNull { GoodHere.parse(it) }.filter { it.net != network }
        val kept = (rows + GoodHere.Row(network, serverId, nowMs))
            .sortedByDescending { it.ms }
            .take(GoodHere.MAX_NETWORKS)
        setList(KEY_GOOD_HERE, kept.map { "${it.net}=${it.id}@${it.ms}" })
    }

    /** The server that last worked on this network within [hours], or null. */
    fun goodHere(network: String, nowMs: Long, hours: Int): String? {
        // Unlike the active pin, hours <= 0 disables this lookup.
        if (hours <= 0 || network.isEmpty()) return null
        val row = list(KEY_GOOD_HERE).mapNotNull { GoodHere.parse(it) }.firstOrNull { it.net == network } ?: return null
        // The boundary is inclusive: a row exactly hours old still counts.
        return if (nowMs - row.ms <= hours * 3_600_000L) row.id else null
    }

    // ---- Alternate-port memory by network kind ----

    /** Whether alternate ports go first on this network. */
    fun preferAltPorts(network: String): Boolean {
        if (network.isEmpty()) return false
        return network in list(KEY_PORTS_FIRST)
    }

    /** Turns alternate-ports-first on or off for one network. */
    fun setPreferAltPorts(on: Boolean, network: String) {
        if (network.isEmpty()) return
        // The network is removed first so that it never appears twice.
        val set = list(KEY_PORTS_FIRST).filter { it != network }.toMutableList()
        if (on) set.add(network)
        setList(KEY_PORTS_FIRST, set)
    }

    fun clearPreferAltPorts() = setList(KEY_PORTS_FIRST, emptyList())

    // ---- Remote probe settings and server templates ----

    /** Saves templates unless they are empty or older than the saved version. */
    fun saveRemoteChannels(
        version: Int,
        templates: List<String>,
        nowMs: Long,
        settingsJson: String? = null
    ) {
        // An equal version is accepted, which refreshes the timestamp and templates.
        if (templates.isEmpty() || version < remoteChannelsVersion()) return
        setList(KEY_REMOTE_TPL, templates)
        setLong(KEY_REMOTE_VER, version.toLong())
        setLong(KEY_REMOTE_AT, nowMs)
        // A null settingsJson keeps the previously saved settings.
        if (settingsJson != null) s.set(KEY_REMOTE_SETTINGS, settingsJson)
    }

    /** Parsed remote probe settings. */
    fun remoteSettings(): RemoteSettings =
        RemoteSettings.parse(s.string(KEY_REMOTE_SETTINGS))

    fun remoteChannels(): List<String> = list(KEY_REMOTE_TPL)
    fun remoteChannelsVersion(): Int = long(KEY_REMOTE_VER).toInt()

    /** True when templates were never saved or are older than an hour. */
    fun remoteChannelsAreStale(nowMs: Long): Boolean {
        val touched = long(KEY_REMOTE_AT)
        // Example: touched 1,000 ms and now 3,601,001 ms gives an age of 3,600,001 ms, which is
        // stale.
        return touched == 0L || nowMs - touched > RemoteChannels.FRESH_MS
    }

    /** Per-key templates from the service, or bundled defaults before first contact. */
    fun channelLinks(key: String): List<String> {
        val templates = remoteChannels()
        if (templates.isEmpty()) return BuiltinChannels.links(key)
        // Each template gets this key in place of every "__KEY__".
        return templates.map { it.replace(BuiltinChannels.keyPlaceholder, key) }
    }

    // ---- Actual speed observed inside the tunnel, keyed by network and server ----

    /** Observed speeds keyed by network and server id. */
    private fun observedMap(): MutableMap<String, String> =
        list(KEY_OBSERVED).mapNotNull {
            // A row with more than one '=' is dropped, so network and id must not contain '='.
            val p = it.split("=")
            if (p.size == 2) p[0] to p[1] else null
        }.toMap().toMutableMap()

    private fun observedKey(serverId: String, network: String) =
        "${network.ifEmpty { "any" }}\u0001$serverId"

    /**
     * Keeps the best fresh speed per network and server; a stale or slower record
     * is replaced. Format: "bps|savedAt|bytes"; the old "bps|savedAt" stays readable.
     */
    fun rememberObserved(serverId: String, network: String, bytesPerSec: Long, totalBytes: Long = 0, nowMs: Long) {
        if (serverId.isEmpty() || bytesPerSec <= 0) return
        val m = observedMap()
        val key = observedKey(serverId, network)
        val old = m[key]?.split("|")
        // A fresh record that is at least as fast stays.
        if (old != null && old.size >= 2) {
            val oldBps = old[0].toLongOrNull()
            val oldAt = old[1].toLongOrNull()
            // A fresh record that is at least as fast is kept. A stale one, within
            // OBSERVED_FRESH_MS = 604,800,000 ms, is overwritten even by a slower sample, as is an
            // unreadable one.
            if (oldBps != null && oldAt != null && nowMs - oldAt <= OBSERVED_FRESH_MS && oldBps >= bytesPerSec) return
        }
        m[key] = "$bytesPerSec|$nowMs|$totalBytes"
        // Rows are sorted so that the same map always stores the same text.
        setList(KEY_OBSERVED, m.entries.map { "${it.key}=${it.value}" }.sorted())
    }

    /** Fresh real measurements: bps by server id, for the given network kind. */
    fun observedSpeeds(
        network: String,
        nowMs: Long,
        minBytes: Long = OBSERVED_MIN_BYTES
    ): Map<String, Long> {
        val prefix = "${network.ifEmpty { "any" }}\u0001"
        return observedMap().mapNotNull { (key, value) ->
            if (!key.startsWith(prefix)) return@mapNotNull null
            val p = value.split("|")
            val bps = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val at = p.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            if (nowMs - at > OBSERVED_FRESH_MS) return@mapNotNull null
            // A missing byte count reads as 0, so with the default minimum of 20,971,520 bytes
            // such a row never counts.
            val bytes = p.getOrNull(2)?.toLongOrNull() ?: 0L
            // Records without enough bytes, including the old two-field format, don't count.
            if (bytes < minBytes) return@mapNotNull null
            key.substring(prefix.length) to bps
        }.toMap()
    }

    /** Drops all observed speeds. */
    fun forgetObserved() = s.set(KEY_OBSERVED, null)

    // ---- Subscription URL ----

    fun subscriptionUrl(): String = s.string(KEY_SUB_URL) ?: ""

    fun setSubscriptionUrl(url: String) {
        val trimmed = url.trim()
        s.set(KEY_SUB_URL, trimmed)
        // Channel keys and their timestamp go with their URL.
        if (trimmed.isEmpty()) s.set(KEY_SUB_LINKS, null)
        // The zeroed timestamp makes a non-empty URL stale at once, which prompts a refresh.
        setLong(KEY_SUB_AT, 0)
    }

    /** When channel keys were last installed; zero = they never were. */
    fun subscriptionUpdatedAt(): Long = long(KEY_SUB_AT)

    /** Replaces channel keys wholesale (not a merge). Returns how many arrived. */
    fun applySubscription(links: List<String>): Int {
        setList(KEY_SUB_LINKS, links)
        setLong(KEY_SUB_AT, now())
        // Hidden ids only stay for servers still in the subscription.
        val present = links.mapNotNull { ServerLink.parse(it)?.id }.toSet()
        // Hidden ids for servers no longer delivered are pruned, so the hidden list does not grow
        // without bound.
        setList(KEY_HIDDEN, hidden().filter { it in present })
        // The active server may have vanished from the new subscription; a stale
        // id is harmless (activeServer falls back to the first) but is better explicit.
        if (servers().none { it.id == activeId() }) setActiveId(servers().firstOrNull()?.id)
        // This counts the lines received, including ones that fail to parse.
        return links.size
    }

    /** Clock used for stored timestamps; replaceable. */
    var now: () -> Long = { System.currentTimeMillis() }

    /** True when a URL is set and its keys are older than [maxAgeMs]. */
    fun subscriptionIsStale(maxAgeMs: Long = 60 * 60 * 1000L): Boolean =
        subscriptionUrl().isNotEmpty() && now() - subscriptionUpdatedAt() > maxAgeMs

    // ---- Access key ----

    fun accessKey(): String? = s.string(KEY_ACCESS)?.takeIf { it.isNotEmpty() }

    fun setAccessKey(key: String?) {
        s.set(KEY_ACCESS, key)
    }

    /** The key's expiry in unix time, or 0 when unknown. Cleared with its key. */
    fun expireUnix(): Long = long(KEY_EXPIRE)

    fun setExpireUnix(v: Long) = setLong(KEY_EXPIRE, v)

    /** Whether the key was rejected. */
    fun keyRejected(): Boolean = bool(KEY_REJECTED, false)

    fun setKeyRejected(v: Boolean) = setBool(KEY_REJECTED, v)

    /** Whether the user wants the VPN on. */
    fun wantsOn(): Boolean = bool(KEY_WANTS_ON, false)

    fun setWantsOn(v: Boolean) = setBool(KEY_WANTS_ON, v)

    /** Session token, or "" when signed out. */
    fun sessionToken(): String = s.string(KEY_SESSION_TOKEN) ?: ""

    /** Account login for settings, or "" when signed out. */
    fun accountLogin(): String = s.string(KEY_ACCOUNT_LOGIN) ?: ""

    /** Saves the session token and account login together. */
    fun setSession(token: String, login: String) {
        s.set(KEY_SESSION_TOKEN, token)
        s.set(KEY_ACCOUNT_LOGIN, login)
    }

    fun clearSession() {
        s.set(KEY_SESSION_TOKEN, null)
        s.set(KEY_ACCOUNT_LOGIN, null)
        // Signing out also forgets the access key and everything installed with it.
        clearAccessKey()
    }

    /**
     * Replaces the manual links with built-in ones, keeping the active server if
     * it is still listed.
     */
    fun setBuiltinLinks(links: List<String>) {
        setList(KEY_LINKS, links)
        val available = servers().map { it.id }.toSet()
        val active = activeId()
        // The active pin and its timestamp stay untouched when the server is still listed.
        if (active != null && active in available) return
        setActiveId(servers().firstOrNull()?.id)
    }

    /** Forgets the access key and everything installed with it. */
    fun clearAccessKey() {
        setAccessKey(null)
        setExpireUnix(0)
        setKeyRejected(false)
        // An empty URL also clears the channel keys, and the timestamp is reset.
        setSubscriptionUrl("")
        setList(KEY_LINKS, emptyList())
        setList(KEY_VARIANTS, emptyList())
        setList(KEY_HIDDEN, emptyList())
        // Clearing the pin still stamps the current time.
        setActiveId(null)
    }

    // ---- Diagnostics ----

    /** Per-install diagnostics id, or null before one is set. */
    fun diagInstallId(): String? = s.string(KEY_DIAG_ID)

    fun setDiagInstallId(v: String) = s.set(KEY_DIAG_ID, v)

    /** Reports waiting for delivery. */
    fun diagQueue(): List<String> =
        (s.string(KEY_DIAG_QUEUE) ?: "").split(SEP).filter { it.isNotEmpty() }

    /**
     * An empty queue removes the key, and reports must not contain SEP.
     */
    fun setDiagQueue(v: List<String>) =
        s.set(KEY_DIAG_QUEUE, if (v.isEmpty()) null else v.joinToString(SEP))

    /** Report sending is on by default; the stored key turns it off. */
    fun diagReportsEnabled(): Boolean = !bool(KEY_DIAG_OFF, false)

    /**
     * The stored flag is inverted, so a missing key means reports are on.
     */
    fun setDiagReportsEnabled(v: Boolean) = setBool(KEY_DIAG_OFF, !v)

    /** True while a temporary verbose-log window is open; 0 as end time means no limit. */
    fun verboseLog(): Boolean {
        if (!bool(KEY_VERBOSE, false)) return false
        val until = long(KEY_VERBOSE_UNTIL)
        // An end time of 0 with the flag on means no limit; setVerboseLog never stores that
        // combination.
        return until == 0L || System.currentTimeMillis() < until
    }

    /** Turning verbose logging on opens a 30-minute window. */
    fun setVerboseLog(v: Boolean) {
        setBool(KEY_VERBOSE, v)
        // 30 minutes is 1,800,000 ms from now; turning logging off stores 0.
        setLong(KEY_VERBOSE_UNTIL, if (v) System.currentTimeMillis() + 30 * 60 * 1000L else 0L)
    }

    // Plain DNS in the VPN; off by default.
    fun plainDns(): Boolean = bool(KEY_PLAIN_DNS, false)

    fun setPlainDns(v: Boolean) = setBool(KEY_PLAIN_DNS, v)

    fun probeUnreliable(): Boolean = bool("probe_unreliable", false)

    fun lastReportedVersion(): String = s.string("reported_version") ?: ""

    fun setLastReportedVersion(v: String) = s.set("reported_version", v)

    fun setProbeUnreliable(v: Boolean) = setBool("probe_unreliable", v)

    fun autoSelect(): Boolean = bool(KEY_AUTO, true)

    fun setAutoSelect(v: Boolean) = setBool(KEY_AUTO, v)

    /**
     * Split tunnelling and its ruDirect flag default to on when never saved.
     */
    fun splitTunnel(): SplitTunnelSettings = SplitTunnelSettings(
        enabled = bool(KEY_ST_ENABLED, true),
        ruDirect = bool(KEY_ST_RU, true),
        direct = list(KEY_ST_DIRECT),
        proxy = list(KEY_ST_PROXY),
        bypassApps = list(KEY_ST_APPS)
    )

    fun setSplitTunnel(st: SplitTunnelSettings) {
        setBool(KEY_ST_ENABLED, st.enabled)
        setBool(KEY_ST_RU, st.ruDirect)
        setList(KEY_ST_DIRECT, st.direct)
        setList(KEY_ST_PROXY, st.proxy)
        setList(KEY_ST_APPS, st.bypassApps)
    }
}
