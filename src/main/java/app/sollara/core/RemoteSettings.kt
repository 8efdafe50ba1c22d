/*
 * Holds the tunnel settings that arrive from the server as one immutable data class, where every
 * field has a built-in default. Text goes through parse(String) into parse(JSONObject). That
 * method starts from the built-in instance and replaces one field at a time with copy. The typed
 * helpers return null when a key is missing, null or of the wrong JSON type, and in that case the
 * field keeps its value. Numbers outside their range are clamped rather than rejected, and lists
 * are filtered entry by entry, so one bad field never discards the rest.
 */
package app.sollara.core

import org.json.JSONObject

/**
 * Настройки, прилетающие с сервера.
 *
 * Всё с дефолтами: отсутствующее/неверное поле просто остаётся прежним.
 */
data class RemoteSettings(
    val ruZones: List<String> = SplitTunnel.builtinRuZones,
    val ruServices: List<String> = SplitTunnel.builtinRuServices,
    val directServices: List<String> = SplitTunnel.builtinDirectServices,
    val ruIps: List<String> = SplitTunnel.builtinRuIps,
    val ruApps: List<String> = SplitTunnel.builtinRuApps,
    // DNS для РФ-доменов
    val dnsRu: String = "77.88.8.8",
    // DNS по умолчанию (DoH)
    val dnsOther: List<String> = listOf("https://1.1.1.1/dns-query", "https://dns.google/dns-query"),
    // DNS для прямых соединений
    val dnsDirect: String = "77.88.8.8",
    val dnsTimeoutMs: Int = 2_500,
    val dnsFailsToRestart: Int = 3,
    // Буфер одной сессии, КБ
    val bufferSizeKB: Int = 32,
    val connIdleSec: Int = 1800,
    val altPorts: List<Int> = listOf(8443, 2053, 2083, 2087, 2096),
    // Диапазон min-max байт
    val xPadding: String = "100-1000",
    // Значение — число или диапазон ("8" / "4-8")
    val xmux: Map<String, String> = emptyMap(),
    val mtu: Int = XrayConfig.defaultMTU,
    val lockBeforeSearch: Boolean = true,
    val useTun2socks: Boolean = false,
    val fragmentPackets: String = "",
    val fragmentLength: String = "100-200",
    val fragmentInterval: String = "10-20",
    val netSettleSec: Double = 1.0,
    val restartCoreOnNetworkChange: Boolean = true,
    val watchdogTickSec: Double = 15.0,
    val quietBeforeProbeSec: Int = 45,
    val missedTickSec: Int = 90,
    val restartCoreOnStrike: Int = 2,
    val strikesToSwitch: Int = 3,
    val strikeForgetSec: Int = 300,
    val altPortsAfterRefusals: Int = 2,
    val noNetworkInstantFails: Int = 3,
    val noNetworkWaitSec: Int = 60,
    val internetCheckAfterRefusals: Int = 3,
    val noInternetQuietSec: Int = 15,
    val activePinHours: Int = 24,
    val lastGoodHours: Int = 72,
    val measureOrder: Boolean = true,
    val measureTimeoutMs: Int = 1_500,
    val waitProbe: Boolean = true,
    val waitUpKB: Int = 3,
    val waitEverySec: Int = 60,
    val waitWindowSec: Int = 8,
    val waitGraceSec: Int = 20,
    val waitProbeSec: Int = 5,
    val waitProbe2Sec: Int = 4,
    val warmReserve: Boolean = false,
    val warmReserveEverySec: Int = 600,
    val slowSwitch: Boolean = true,
    val slowSwitchMaxKBs: Int = 1_024,
    val slowSwitchWaitSec: Int = 120,
    val slowSwitchRatio: Int = 3,
    val slowSwitchEverySec: Int = 1_800,
    val speedOrder: Boolean = true,
    val nameWatch: Boolean = true,
    val reserveReturn: Boolean = true,
    val reserveReturnEverySec: Int = 300,
    val reserveReturnBadSec: Int = 600,
    // { имя: двухбуквенный код страны }
    val nodeCountry: Map<String, String> = mapOf("CDN-1" to "KG"),
    // Коды стран из ключа "countries"
    val allCountries: List<String> = emptyList(),
    // Префиксы имён узлов-резерва
    val reserveNodes: List<String> = listOf("RU-WL"),
    val bypassRoutes: List<String> = listOf(
        "213.87.142.0/24", "31.173.34.0/24", "85.26.231.0/24",
        "85.249.16.0/24", "85.249.19.0/24", "176.59.159.0/24", "176.59.63.0/24", "217.148.52.0/24",
        "2a00:1fa4:0:e::/64",
    ),
    val extraRules: List<String> = listOf("direct;network=udp;port=500,4500"),
    val verifyFirstSec: Double = 10.0,
    val verifySecondSec: Double = 2.0,
    val verifyProbeSec: Int = 5,
    val verifyFirstNetSec: Double = 2.0,
    val verifySecondNetSec: Double = 1.5,
    val verifyProbeNetSec: Int = 4,
    val deadTunnelStreak: Int = 2,
    val probeHardLimitSec: Double = 10.0,
    val probeFastSec: Double = 3.0,
    val tcpKeepAliveIdleSec: Int = 30,
    val tcpKeepAliveIntervalSec: Int = 15,
    val h2KeepAliveSec: Int = 20,
    val failoverShare: Int = 0,
    val failoverProbeSec: Int = 15,
    val failoverUrl: String = "https://www.gstatic.com/generate_204",
    val probeGiveUpAfter: Int = 0,
) {
    /** Фрагментация включена, если задан fragmentPackets. */
    val fragmentOn: Boolean get() = fragmentPackets.isNotEmpty()

    // Holds the shared default instance and the parsing entry points; parse(String) delegates to
    // parse(JSONObject), which uses the private helpers below.
    companion object {
        // Built once with every default and shared. It is returned as-is for null, blank or
        // unparseable input, and it is the starting point that parse copies from.
        val builtin = RemoteSettings()

        /** Допустимые ключи xmux: пришедший блок фильтруется по этим именам */
        val XMUX_KEYS = setOf(
            "maxConcurrency", "maxConnections",
            "cMaxReuseTimes", "hMaxRequestTimes", "hMaxReusableSecs",
        )

        /**
         * Неизвестные ключи игнорируются, кривые значения отбрасываются
         * по одному полю, а не всем JSON.
         */
        fun parse(obj: JSONObject?): RemoteSettings {
            // A null object gives the defaults unchanged.
            if (obj == null) return builtin
            // s is reassigned through copy after each accepted key. Every key writes a distinct
            // field, so the order of the steps does not change the result.
            var s = builtin
            // An array whose entries are all filtered out still replaces the field, so ruZones
            // becomes empty. Only a missing key or a non-array value keeps the built-in list.
            parseStrings(obj, "ruZones")?.let { s = s.copy(ruZones = it) }
            parseStrings(obj, "ruServices")?.let { s = s.copy(ruServices = it) }
            parseStrings(obj, "directServices")?.let { s = s.copy(directServices = it) }
            parseStrings(obj, "ruIps")?.let { s = s.copy(ruIps = it) }
            parseStrings(obj, "ruApps")?.let { s = s.copy(ruApps = it) }
            parseString(obj, "dnsRu")?.takeIf { it.isNotBlank() }?.let { s = s.copy(dnsRu = it) }
            // Unlike the route lists above, an empty result keeps the defaults: for example, ["",
            // " "] filters to [] and is ignored.
            parseStrings(obj, "dnsOther")?.takeIf { it.isNotEmpty() }
                ?.let { s = s.copy(dnsOther = it) }
            // An empty or blank string keeps dnsDirect, as for dnsRu above. The value is not trimmed.
            parseString(obj, "dnsDirect")?.takeIf { it.isNotBlank() }?.let { s = s.copy(dnsDirect = it) }
            // Values are clamped, so 1000 becomes 512 and 1 becomes 4; a quoted "64" is not a
            // Number and is ignored.
            parseInt(obj, "bufferSizeKB", 4, 512)?.let { s = s.copy(bufferSizeKB = it) }
            parseInt(obj, "connIdleSec", 30, 3600)?.let { s = s.copy(connIdleSec = it) }
            // Any string is accepted here, including an empty one; its "min-max" shape is not
            // checked.
            parseString(obj, "xPadding")?.let { s = s.copy(xPadding = it) }
            // Any object under "xmux" replaces the whole map, even when no key survives, so
            // {"foo":"1"} yields an empty map; a non-object value keeps the previous map.
            obj.optJSONObject("xmux")?.let { x ->
                val out = LinkedHashMap<String, String>()
                for (k in x.keys()) {
                    if (k !in XMUX_KEYS) continue
                    // A Number is truncated by toInt, so 4.7 becomes "4", and -5 becomes "-5",
                    // which then fails the pattern. Booleans and other types map to "" and are
                    // skipped.
                    val v = when (val raw = x.opt(k)) {
                        is String -> raw
                        is Number -> raw.toInt().toString() // 4.0 → "4"
                        else -> ""
                    }
                    // "4" или "4-8"
                    if (v.matches(Regex("""\d{1,6}(-\d{1,6})?"""))) out[k] = v
                }
                s = s.copy(xmux = out)
            }
            // Clamped to 1200..9000, so 100 becomes 1200.
            parseInt(obj, "mtu", 1200, 9000)?.let { s = s.copy(mtu = it) }
            // parseBoolean accepts only a real JSON boolean; the string "true" leaves the field as
            // it is.
            parseBoolean(obj, "lockBeforeSearch")?.let { s = s.copy(lockBeforeSearch = it) }
            parseBoolean(obj, "useTun2socks")?.let { s = s.copy(useTun2socks = it) }
            // Пустой fragmentPackets выключает фрагментацию; пустые length/interval игнорируются
            parseString(obj, "fragmentPackets")?.let { s = s.copy(fragmentPackets = it) }
            // A non-empty value is stored without a format check; "" keeps the default "100-200".
            parseString(obj, "fragmentLength")?.takeIf { it.isNotEmpty() }
                ?.let { s = s.copy(fragmentLength = it) }
            parseString(obj, "fragmentInterval")?.takeIf { it.isNotEmpty() }
                ?.let { s = s.copy(fragmentInterval = it) }
            // Порты вне 1-65535 отфильтровываются молча, список режется до 8
            obj.optJSONArray("altPorts")?.let { a ->
                val ports = (0 until a.length())
                    .mapNotNull { (a.opt(it) as? Number)?.toInt() }
                    .filter { it in 1..65535 }
                s = s.copy(altPorts = ports.take(8))
            }
            // parseDouble clamps in the same way, so 0.1 becomes 0.3 and 30 becomes 10.0.
            parseDouble(obj, "netSettleSec", 0.3, 10.0)?.let { s = s.copy(netSettleSec = it) }
            parseBoolean(obj, "restartCoreOnNetworkChange")
                ?.let { s = s.copy(restartCoreOnNetworkChange = it) }
            parseDouble(obj, "watchdogTickSec", 5.0, 120.0)?.let { s = s.copy(watchdogTickSec = it) }
            parseInt(obj, "quietBeforeProbeSec", 10, 600)?.let { s = s.copy(quietBeforeProbeSec = it) }
            parseInt(obj, "missedTickSec", 30, 900)?.let { s = s.copy(missedTickSec = it) }
            // 0 is inside the allowed range, unlike strikesToSwitch below, whose lower bound is 1.
            parseInt(obj, "restartCoreOnStrike", 0, 10)?.let { s = s.copy(restartCoreOnStrike = it) }
            parseInt(obj, "strikesToSwitch", 1, 10)?.let { s = s.copy(strikesToSwitch = it) }
            parseInt(obj, "strikeForgetSec", 60, 3600)?.let { s = s.copy(strikeForgetSec = it) }
            parseInt(obj, "altPortsAfterRefusals", 0, 20)?.let { s = s.copy(altPortsAfterRefusals = it) }
            // Parsed here although declared near the DNS fields; since each copy sets one field,
            // the position does not matter.
            parseInt(obj, "dnsTimeoutMs", 500, 10000)?.let { s = s.copy(dnsTimeoutMs = it) }
            parseInt(obj, "dnsFailsToRestart", 0, 50)?.let { s = s.copy(dnsFailsToRestart = it) }
            parseInt(obj, "noNetworkInstantFails", 0, 20)?.let { s = s.copy(noNetworkInstantFails = it) }
            parseInt(obj, "noNetworkWaitSec", 5, 600)?.let { s = s.copy(noNetworkWaitSec = it) }
            parseInt(obj, "internetCheckAfterRefusals", 0, 20)?.let { s = s.copy(internetCheckAfterRefusals = it) }
            parseInt(obj, "noInternetQuietSec", 5, 120)?.let { s = s.copy(noInternetQuietSec = it) }
            // Both hour limits allow 0 and cap at 720.
            parseInt(obj, "activePinHours", 0, 720)?.let { s = s.copy(activePinHours = it) }
            parseInt(obj, "lastGoodHours", 0, 720)?.let { s = s.copy(lastGoodHours = it) }
            parseBoolean(obj, "measureOrder")?.let { s = s.copy(measureOrder = it) }
            parseInt(obj, "measureTimeoutMs", 200, 5000)?.let { s = s.copy(measureTimeoutMs = it) }
            parseBoolean(obj, "waitProbe")?.let { s = s.copy(waitProbe = it) }
            parseInt(obj, "waitUpKB", 1, 500)?.let { s = s.copy(waitUpKB = it) }
            parseInt(obj, "waitEverySec", 20, 3600)?.let { s = s.copy(waitEverySec = it) }
            parseInt(obj, "waitWindowSec", 2, 60)?.let { s = s.copy(waitWindowSec = it) }
            // waitGraceSec and waitProbe2Sec allow 0, while waitProbeSec needs at least 1.
            parseInt(obj, "waitGraceSec", 0, 300)?.let { s = s.copy(waitGraceSec = it) }
            parseInt(obj, "waitProbeSec", 1, 30)?.let { s = s.copy(waitProbeSec = it) }
            parseInt(obj, "waitProbe2Sec", 0, 30)?.let { s = s.copy(waitProbe2Sec = it) }
            parseBoolean(obj, "warmReserve")?.let { s = s.copy(warmReserve = it) }
            parseInt(obj, "warmReserveEverySec", 60, 86400)?.let { s = s.copy(warmReserveEverySec = it) }
            parseBoolean(obj, "slowSwitch")?.let { s = s.copy(slowSwitch = it) }
            parseInt(obj, "slowSwitchMaxKBs", 50, 100_000)?.let { s = s.copy(slowSwitchMaxKBs = it) }
            parseInt(obj, "slowSwitchWaitSec", 20, 3600)?.let { s = s.copy(slowSwitchWaitSec = it) }
            parseInt(obj, "slowSwitchRatio", 2, 20)?.let { s = s.copy(slowSwitchRatio = it) }
            parseInt(obj, "slowSwitchEverySec", 60, 86400)?.let { s = s.copy(slowSwitchEverySec = it) }
            parseBoolean(obj, "speedOrder")?.let { s = s.copy(speedOrder = it) }
            parseBoolean(obj, "nameWatch")?.let { s = s.copy(nameWatch = it) }
            parseBoolean(obj, "reserveReturn")?.let { s = s.copy(reserveReturn = it) }
            parseInt(obj, "reserveReturnEverySec", 60, 86400)?.let { s = s.copy(reserveReturnEverySec = it) }
            // The lower bound is 0, unlike reserveReturnEverySec, which needs at least 60.
            parseInt(obj, "reserveReturnBadSec", 0, 86400)?.let { s = s.copy(reserveReturnBadSec = it) }
            // Код страны — ровно две буквы, остальное отбрасывается
            obj.optJSONObject("nodeCountry")?.let { nc ->
                val out = LinkedHashMap<String, String>()
                val i = nc.keys()
                // Non-string values are skipped, and only the length is checked: "kg" is stored in
                // lower case, unlike countries below, which are uppercased. An object present
                // under the key always replaces the whole map.
                while (i.hasNext()) { val k = i.next(); val v = nc.opt(k) as? String ?: continue; if (v.length == 2) out[k] = v }
                s = s.copy(nodeCountry = out)
            }
            // The whole list is replaced, so an empty array removes every reserve prefix.
            parseStrings(obj, "reserveNodes")?.let { s = s.copy(reserveNodes = it.filter { n -> n.isNotEmpty() }) }
            parseStrings(obj, "bypassRoutes")?.let { s = s.copy(bypassRoutes = it.filter { c -> "/" in c }) }
            // Entries without ';' are dropped, so "direct" alone is discarded.
            parseStrings(obj, "extraRules")?.let { s = s.copy(extraRules = it.filter { r -> ";" in r }) }
            // Read from the key "countries". Entries of exactly two characters are uppercased, so
            // "kg" becomes "KG"; "KGZ" is dropped.
            parseStrings(obj, "countries")?.let { c -> s = s.copy(allCountries = c.filter { it.length == 2 }.map { it.uppercase() }) }
            // The first and second verify delays share the range 1..60 s; the Net variants allow
            // 0.5..30 s.
            parseDouble(obj, "verifyFirstSec", 1.0, 60.0)?.let { s = s.copy(verifyFirstSec = it) }
            parseDouble(obj, "verifySecondSec", 1.0, 60.0)?.let { s = s.copy(verifySecondSec = it) }
            parseInt(obj, "verifyProbeSec", 2, 30)?.let { s = s.copy(verifyProbeSec = it) }
            parseDouble(obj, "verifyFirstNetSec", 0.5, 30.0)?.let { s = s.copy(verifyFirstNetSec = it) }
            parseDouble(obj, "verifySecondNetSec", 0.5, 30.0)?.let { s = s.copy(verifySecondNetSec = it) }
            parseInt(obj, "verifyProbeNetSec", 2, 30)?.let { s = s.copy(verifyProbeNetSec = it) }
            // Clamped to 2..6, so 1 becomes 2.
            parseInt(obj, "deadTunnelStreak", 2, 6)?.let { s = s.copy(deadTunnelStreak = it) }
            parseDouble(obj, "probeHardLimitSec", 3.0, 60.0)?.let { s = s.copy(probeHardLimitSec = it) }
            // 0 is allowed here, while probeHardLimitSec needs at least 3.
            parseDouble(obj, "probeFastSec", 0.0, 30.0)?.let { s = s.copy(probeFastSec = it) }
            // 0 — выключить, остальное не меньше 5 с
            parseInt(obj, "tcpKeepAliveIdleSec", 0, 600)?.let {
                // parseInt clamps first, so -7 becomes 0 and disables the option; 3 is then raised
                // to 5, and 40 passes unchanged.
                s = s.copy(tcpKeepAliveIdleSec = if (it == 0) 0 else it.coerceAtLeast(5))
            }
            parseInt(obj, "tcpKeepAliveIntervalSec", 0, 300)?.let {
                // Same 0-or-at-least-5 rule, with a ceiling of 300.
                s = s.copy(tcpKeepAliveIntervalSec = if (it == 0) 0 else it.coerceAtLeast(5))
            }
            parseInt(obj, "h2KeepAliveSec", 0, 600)?.let {
                // Same 0-or-at-least-5 rule, with a ceiling of 600.
                s = s.copy(h2KeepAliveSec = if (it == 0) 0 else it.coerceAtLeast(5))
            }
            // Clamped to 0..100.
            parseInt(obj, "failoverShare", 0, 100)?.let { s = s.copy(failoverShare = it) }
            parseInt(obj, "failoverProbeSec", 5, 300)?.let { s = s.copy(failoverProbeSec = it) }
            // Clamped to 0..100, and 0 is allowed.
            parseInt(obj, "probeGiveUpAfter", 0, 100)?.let { s = s.copy(probeGiveUpAfter = it) }
            obj.optString("failoverUrl", "").let {
                if (it.startsWith("https://")) s = s.copy(failoverUrl = it)
            }
            // Fields not named in the object, or rejected above, still hold their built-in values.
            return s
        }

        /** Строковый массив: значения обрезаны, пустые и с кавычкой отброшены */
        private fun parseStrings(obj: JSONObject, key: String): List<String>? =
            obj.optJSONArray(key)?.let { a ->
                (0 until a.length()).mapNotNull { a.opt(it) as? String }.map { it.trim() }
                    .filter { it.isNotEmpty() && '"' !in it }
            }

        // A JSON null counts as missing. toInt truncates before clamping, so 2.9 becomes 2 and is
        // then raised to min if it is lower.
        private fun parseInt(obj: JSONObject, key: String, min: Int, max: Int): Int? =
            if (!obj.has(key) || obj.isNull(key)) null
            else (obj.opt(key) as? Number)?.toInt()?.coerceIn(min, max)

        // Like parseInt, but the value keeps its fraction before being clamped.
        private fun parseDouble(obj: JSONObject, key: String, min: Double, max: Double): Double? =
            if (!obj.has(key) || obj.isNull(key)) null
            else (obj.opt(key) as? Number)?.toDouble()?.coerceIn(min, max)

        // Checks the type first, so the values "yes", 1 and null all give null.
        private fun parseBoolean(obj: JSONObject, key: String): Boolean? =
            if (obj.opt(key) is Boolean) obj.getBoolean(key) else null

        // Returns null for numbers, booleans and JSON null, because only a stored String passes
        // the cast.
        private fun parseString(obj: JSONObject, key: String): String? = obj.opt(key) as? String

        /**
         * Пустая строка или битый JSON — встроенные настройки.
         */
        fun parse(json: String?): RemoteSettings {
            // Null, empty or whitespace-only text gives the defaults without attempting to parse.
            if (json.isNullOrBlank()) return builtin
            // The JSONObject constructor throws on malformed text or on a top level that is not an
            // object, such as "[1]". Any exception is caught here and yields the defaults.
            return try { parse(JSONObject(json)) } catch (_: Exception) { builtin }
        }
    }
}
