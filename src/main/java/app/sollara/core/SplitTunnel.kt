package app.sollara.core

/// Пользовательский сплит-туннель (белый список РФ + прямые сервисы + правила пользователя).
/// Флаг `ruDirect` — тумблер "Белый список РФ": ON (по умолч.) = РФ напрямую; OFF = РФ-правила не добавляются.
object SplitTunnel {

    private val domainPrefix = Regex("^(geosite|domain|full|regexp|keyword|ext):", RegexOption.IGNORE_CASE)
    /**
     * Shape-only check: four groups of 1–3 digits with an optional 1–2 digit prefix length. Octet
     * values are not range-checked.
     */
    private val ipv4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?$")
    private val ipv4Plain = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    /**
     * Needs at least one colon, so "::1" and "fe80::/10" match but a bare hex word does not.
     */
    private val ipv6 = Regex("^[0-9a-fA-F:]*:[0-9a-fA-F:]*(/\\d{1,3})?$")

    // === Встроенные дефолты ===
    val builtinRuZones = listOf("domain:ru", "domain:su", "domain:xn--p1ai")

    /** Облачные сервисы камер/IoT. */
    val builtinDirectServices = listOf(
        "domain:xmeye.net", "domain:xmeye.com", "domain:xmsecu.com", "domain:secu100.net",
        "domain:hik-connect.com", "domain:ezvizlife.com", "domain:ys7.com", "domain:easy4ip.com",
        "domain:dahuasecurity.com", "domain:tuyacn.com", "domain:tuyaeu.com", "domain:tuyaus.com",
        "domain:tuyain.com", "domain:tplinkcloud.com", "domain:tplinkra.com", "domain:reolink.com",
        "domain:xiaoyi.com", "domain:io.mi.com",
    )

    /** Российские сервисы вне зоны *.ru — напрямую по доменам. */
    val builtinRuServices = listOf(
        "domain:tamtam.chat", "domain:oneme.ru", "domain:mycdn.me",
        "domain:userapi.com", "domain:vk-cdn.net", "domain:vkuser.net", "domain:vkuservideo.net", "domain:vk.company",
        "domain:ozon.io", "domain:wbbasket.net",
    )
    val builtinRuIps = emptyList<String>()
    val builtinRuApps = listOf(
        "ru.rostel", "ru.gosuslugi.goskey", "ru.gosuslugi.dom", "ru.fns.billchecker", "ru.nalog.lk", "ru.mos.mosru",
        "ru.sberbankmobile", "ru.vtb24.mobilebanking.android", "com.idamob.tinkoff.android",
        "ru.alfabank.mobile.android", "ru.raiffeisennews", "ru.gazprombank.android.mobilebank.app",
        "ru.mkb.mobile", "ru.rshb.mbank", "ru.nspk.mirpay", "ru.sovcombank.halva",
        "ru.oneme.app", "com.vkontakte.android", "com.vk.im", "ru.ok.android", "ru.mail.mailapp", "ru.vk.store",
        "ru.yandex.searchplugin", "com.yandex.browser", "ru.yandex.yandexmaps", "ru.yandex.taxi",
        "ru.yandex.mail", "ru.yandex.disk", "ru.yandex.market", "ru.kinopoisk", "com.yandex.zen", "ru.foodfox.client",
        "ru.ozon.app.android", "com.wildberries.ru", "com.avito.android", "ru.instamart",
        "ru.mts.mymts", "ru.megafon.mlk", "ru.beeline.services", "ru.tele2.mytele2",
        "ru.rzd.pass", "com.octopod.russianpost.client.android",
        "ru.dublgis.dgismobile", "ru.rutube.app", "ru.ivi.client", "ru.more.play",
    )

    /// Запись — IP/CIDR (идёт в правила `ip`) или иначе домен (правила `domain`).
    fun looksLikeIp(entry: String): Boolean {
        val s = entry.lowercase()
        if (s.startsWith("geoip:")) return true
        // A prefixed entry is always a domain matcher, even when the rest looks like an address.
        // IGNORE_CASE on the regex makes checking the raw entry equivalent to checking the
        // lowercased one.
        if (domainPrefix.containsMatchIn(entry)) return false
        return ipv4.matches(entry) || ipv6.matches(entry)
    }

    /// Одиночный IPv4 `1.2.3.4` дополняется до `1.2.3.4/32`. geoip и уже записанный CIDR/IPv6 не трогаем.
    fun normalizeIp(entry: String): String {
        if (entry.lowercase().startsWith("geoip:")) return entry
        return if (ipv4Plain.matches(entry)) "$entry/32" else entry
    }

    fun normalizeDomain(entry: String): String {
        var s = entry.trim()
        // "*.example.org" becomes "domain:example.org". In xray a "domain:" matcher already covers
        // subdomains.
        if (s.startsWith("*.")) s = s.substring(2)
        // Entries that already carry a matcher prefix, such as "full:a.b", keep it.
        return if (domainPrefix.containsMatchIn(s)) s else "domain:$s"
    }

    /// Разбирает текст (переводами строк/пробелами/запятыми/точками с запятой) в список непустых записей.
    fun parseList(input: List<String>): List<String> =
        input.flatMap { it.split(' ', '\t', '\n', '\r', ',', ';') }
            .map { it.trim() }.filter { it.isNotEmpty() }

    private fun split(list: List<String>): Pair<List<String>, List<String>> {
        val ips = mutableListOf<String>(); val domains = mutableListOf<String>()
        parseList(list).forEach {
            // Input order is kept and duplicates are not removed.
            if (looksLikeIp(it)) ips.add(normalizeIp(it)) else domains.add(normalizeDomain(it))
        }
        return ips to domains
    }

    /// Разбор строки `action;k=v;k=v` → xray-правило либо null (невалидное — игнорируем).
    /// Строгая whitelist-грамматика, без сырого JSON и кавычек в значениях.
    fun extraRule(spec: String): JsonValue? {
        val parts = spec.split(";").map { it.trim() }
        val action = parts.firstOrNull() ?: return null
        // The action becomes the outboundTag, so only these three values can be emitted. At least
        // one key=value part must follow it.
        if (action !in setOf("direct", "proxy", "block") || parts.size < 2) return null
        val obj = JsonObject()
        obj.put("type", "field")
        var hasMatcher = false
        for (p in parts.drop(1)) {
            val kv = p.split("=", limit = 2)
            // Parts with no '=', an empty value or a quote are skipped. Unknown keys fall through
            // the when and are ignored.
            if (kv.size != 2 || kv[1].isEmpty() || kv[1].contains('"')) continue
            when (kv[0]) {
                "domain", "ip" -> {
                    val v = kv[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    // "domain=, ," yields no values, so it adds no matcher.
                    if (v.isEmpty()) continue
                    obj.putStrings(kv[0], v); hasMatcher = true
                }
                "port", "network" -> { obj.put(kv[0], kv[1]); hasMatcher = true }
            }
        }
        // Example: "block;domain=a.com,b.com;port=443" gives domain [a.com, b.com], port "443",
        // outboundTag "block". A spec with no usable matcher returns null.
        if (!hasMatcher) return null
        obj.put("outboundTag", action)
        return obj.value
    }

    private fun rule(field: String, values: List<String>, tag: String): JsonValue? {
        // Returning null for an empty list lets add() drop the rule instead of emitting one with
        // no values.
        if (values.isEmpty()) return null
        val r = JsonObject(); r.put("type", "field"); r.putStrings(field, values); r.put("outboundTag", tag)
        return r.value
    }

    /// Собирает список xray-правил из настроек пользователя + удалённых списков.
    fun buildRules(serverAddress: String, settings: SplitTunnelSettings, remote: RemoteSettings = RemoteSettings.builtin): List<JsonValue> {
        // xray checks routing rules top to bottom and the first match wins, so this order sets
        // priority. A user proxy entry beats every direct list, and the final ::/0 block only
        // catches IPv6 that no earlier rule matched.
        val out = mutableListOf<JsonValue>()
        fun add(r: JsonValue?) { if (r != null) out.add(r) }

        // 1. Принудительный прокси пользователя — самый высокий приоритет, обходит любые списки.
        val (pIp, pDom) = split(settings.proxy)
        if (pDom.isNotEmpty()) add(rule("domain", pDom, "proxy"))
        if (pIp.isNotEmpty()) add(rule("ip", pIp, "proxy"))

        // 2. Локальные сети, DNS и сам сервер — всегда в обход.
        add(rule("ip", listOf("geoip:private"), "direct"))
        // DNS-сервер (dnsDirect) — напрямую.
        if (remote.dnsDirect.isNotEmpty() && looksLikeIp(remote.dnsDirect)) add(rule("ip", listOf(normalizeIp(remote.dnsDirect)), "direct"))
        add(rule("domain", listOf("geosite:private"), "direct"))
        if (serverAddress.isNotEmpty()) {
            // Traffic to the server itself must never take the proxy outbound.
            if (looksLikeIp(serverAddress)) add(rule("ip", listOf(normalizeIp(serverAddress)), "direct"))
            else add(rule("domain", listOf(normalizeDomain(serverAddress)), "direct"))
        }
        // 3. Наш собственный API и сайт — всегда напрямую.
        add(rule("domain", (VegaAPI.apiHosts + "service-site.example").map(::normalizeDomain), "direct"))
        // 4. Сервисы, которые всегда идут напрямую.
        if (remote.directServices.isNotEmpty()) add(rule("domain", remote.directServices, "direct"))
        // 5. Дополнительные правила из удалённых настроек.
        for (spec in remote.extraRules) add(extraRule(spec))
        // 6. Пользовательские direct-записи.
        if (settings.enabled) {
            // The user's direct list and the RF rules apply only when enabled. Proxy, private,
            // server and API rules are added regardless.
            val (dIp, dDom) = split(settings.direct)
            if (dDom.isNotEmpty()) add(rule("domain", dDom, "direct"))
            if (dIp.isNotEmpty()) add(rule("ip", dIp, "direct"))
            // 7. Белый список РФ (тумблер ruDirect): зоны + сервисы + гео категория + ru IP-диапазоны.
            if (settings.ruDirect) {
                // These come after the user's direct entries, so a matching user proxy entry still
                // takes precedence.
                if (remote.ruZones.isNotEmpty()) add(rule("domain", remote.ruZones, "direct"))
                if (remote.ruServices.isNotEmpty()) add(rule("domain", remote.ruServices, "direct"))
                add(rule("domain", listOf("geosite:category-ru"), "direct"))
                if (remote.ruIps.isNotEmpty()) add(rule("ip", remote.ruIps, "direct"))
            }
        }
        // 8. Весь IPv6 блокируется.
        add(rule("ip", listOf("::/0"), "block"))
        return out
    }
}
