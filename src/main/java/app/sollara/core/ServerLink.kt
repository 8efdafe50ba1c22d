/*
 * Turns share links for three schemes (vless, trojan and ss) into ServerConfig values, and turns a
 * subscription blob into a list of them. parse picks a scheme parser by prefix. Each parser reads
 * the display name from after '#', the credentials from before the last '@', and a host:port with
 * optional query from after it, then builds TLS and transport settings from the query parameters.
 * parseSubscription first tries the whole text as base64, then keeps only the lines parse accepts.
 * The object holds no state.
 */
package app.sollara.core

import java.net.URLDecoder

object ServerLink {
    /**
     * Only the prefix test ignores case; the trimmed original goes on, and parsers drop the prefix
     * by its length. Any other scheme gives null.
     */
    fun parse(raw: String): ServerConfig? {
        val s = raw.trim()
        val low = s.lowercase()
        return when {
            low.startsWith("vless://") -> parseVless(s)
            low.startsWith("trojan://") -> parseTrojan(s)
            low.startsWith("ss://") -> parseShadowsocks(s)
            else -> null
        }
    }

    /**
     * Text that decodes as base64 into something containing "://" is split in decoded form;
     * otherwise the raw text is split. Blank lines and lines that fail to parse are dropped
     * silently, so an empty list means nothing usable rather than an error.
     */
    fun parseSubscription(raw: String): List<ServerConfig> {
        val text = raw.trim()
        val decoded = tryDecodeBase64(text)
        // Splitting on both '\n' and '\r' turns "\r\n" into an empty piece, which the filter
        // removes.
        val lines = (decoded ?: text).split('\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }
        return lines.mapNotNull { parse(it) }
    }

    /**
     * Whitespace and line breaks are stripped first so that wrapped base64 still decodes.
     * requireLink demands "://" in the result; with false, only a colon is needed, as in
     * "method:password". Empty input, failed decoding or a missing marker gives null.
     */
    internal fun tryDecodeBase64(text: String, requireLink: Boolean = true): String? {
        val clean = text.replace("\n", "").replace("\r", "").replace(" ", "")
        if (clean.isEmpty()) return null
        val decoded = Base64Compat.decodeToString(clean) ?: return null
        val ok = if (requireLink) decoded.contains("://") else decoded.contains(":")
        return if (ok) decoded else null
    }

    /**
     * Form-style decoding, so '+' becomes a space; malformed escapes return the input unchanged
     * instead of throwing.
     */
    internal fun decode(s: String): String =
        try {
            URLDecoder.decode(s, "UTF-8")
        } catch (e: Exception) {
            s
        }

    /**
     * Splits at the first '#'; only the name part is URL-decoded, and with no '#' the name is
     * empty.
     */
    private fun splitFragment(link: String): Pair<String, String> {
        val hash = link.indexOf('#')
        return if (hash < 0) link to "" else link.substring(0, hash) to decode(link.substring(hash + 1))
    }

    /**
     * Parameters keep link order. Pairs without '=' or with an empty key are skipped, only values
     * are decoded, and a repeated key keeps its last value. Example: "h:1?type=ws&path=%2Fa" gives
     * ("h:1", {type=ws, path=/a}).
     */
    private fun splitQuery(rest: String): Pair<String, Map<String, String>> {
        val q = rest.indexOf('?')
        if (q < 0) return rest to emptyMap()
        val params = LinkedHashMap<String, String>()
        rest.substring(q + 1).split('&').forEach { pair ->
            if (pair.isEmpty()) return@forEach
            val eq = pair.indexOf('=')
            if (eq > 0) params[pair.substring(0, eq)] = decode(pair.substring(eq + 1))
        }
        return rest.substring(0, q) to params
    }

    /**
     * A missing or non-numeric port becomes 443. Example: "[::1]:8443" gives ("::1", 8443);
     * "[::1]" gives ("::1", 443).
     */
    private fun splitHostPort(hostPort: String): Pair<String, Int> {
        // поддержка IPv6 в квадратных скобках
        if (hostPort.startsWith("[")) {
            val close = hostPort.indexOf(']')
            if (close < 0) return hostPort to 443
            val host = hostPort.substring(1, close)
            // close + 2 skips the ']' and the ':' after it.
            val port = if (close + 1 < hostPort.length) hostPort.substring(close + 2).toIntOrNull() ?: 443 else 443
            return host to port
        }
        val colon = hostPort.lastIndexOf(':')
        return if (colon < 0) hostPort to 443
        else hostPort.substring(0, colon) to (hostPort.substring(colon + 1).toIntOrNull() ?: 443)
    }

    /**
     * Missing or "none" security disables TLS. Otherwise sni, then host, gives the server name;
     * the fingerprint defaults to "chrome"; allowInsecure is set only by exactly "1"; Reality keys
     * are read only for "reality"; alpn is a comma list with blanks dropped.
     */
    private fun buildTls(p: Map<String, String>): TlsSettings {
        val security = (p["security"] ?: "none").lowercase()
        if (security == "none" || security.isEmpty()) return TlsSettings(enabled = false)
        return TlsSettings(
            enabled = true,
            serverName = p["sni"] ?: p["host"] ?: "",
            fingerprint = p["fp"].orEmpty().ifEmpty { "chrome" },
            allowInsecure = p["allowInsecure"] == "1",
            reality = if (security == "reality")
                RealitySettings(publicKey = p["pbk"] ?: "", shortId = p["sid"] ?: "") else null,
            alpn = p["alpn"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }

    /**
     * A missing type means "tcp"; "raw" and "splithttp" map to "tcp" and "xhttp", while other
     * types pass through lowercased.
     */
    private fun buildTransport(p: Map<String, String>): TransportSettings {
        val type = (p["type"] ?: "tcp").lowercase()
        val net = when (type) {
            "raw" -> "tcp"
            "splithttp" -> "xhttp"
            else -> type
        }
        return TransportSettings(
            type = net,
            path = p["path"].orEmpty(),
            host = p["host"] ?: p["authority"] ?: "",
            serviceName = p["serviceName"].orEmpty(),
            mode = p["mode"].orEmpty(),
        )
    }

    /**
     * The same address, port and name always give the same id. The hash is masked to unsigned 32
     * bits before base-36, so it has no minus sign. Example: hash -1 becomes 4294967295, printed
     * "1z141z3".
     */
    fun makeId(address: String, port: Int, name: String): String {
        val h = (address + ":" + port + ":" + name).hashCode().toLong() and 0xffffffffL
        return h.toString(36)
    }

    /**
     * The uuid is everything before the last '@', not URL-decoded, unlike the trojan password. No
     * '@' or an empty host gives null, and an empty name falls back to the address.
     */
    private fun parseVless(link: String): ServerConfig? {
        val (core, name) = splitFragment(link)
        val body = core.substring("vless://".length)
        val at = body.lastIndexOf('@')
        if (at < 0) return null
        val uuid = body.substring(0, at)
        val (hostPort, p) = splitQuery(body.substring(at + 1))
        val (address, port) = splitHostPort(hostPort)
        if (address.isEmpty()) return null
        val id = makeId(address, port, name)
        return ServerConfig(
            id = id,
            name = name.ifEmpty { address },
            type = "vless",
            address = address,
            port = port,
            uuid = uuid,
            flow = p["flow"].orEmpty(),
            tls = buildTls(p),
            transport = buildTransport(p),
        )
    }

    private fun parseTrojan(link: String): ServerConfig? {
        val (core, name) = splitFragment(link)
        val body = core.substring("trojan://".length)
        val at = body.lastIndexOf('@')
        if (at < 0) return null
        val password = decode(body.substring(0, at))
        val (hostPort, p) = splitQuery(body.substring(at + 1))
        val (address, port) = splitHostPort(hostPort)
        if (address.isEmpty()) return null
        // Trojan always gets TLS: if the query leaves it off, an enabled default uses sni or else
        // the address as server name.
        val tls = buildTls(p).let { t ->
            if (t.enabled) t else TlsSettings(enabled = true, serverName = p["sni"] ?: address)
        }
        val id = makeId(address, port, name)
        return ServerConfig(
            id = id,
            name = name.ifEmpty { address },
            type = "trojan",
            address = address,
            port = port,
            password = password,
            tls = tls,
            transport = buildTransport(p),
        )
    }

    // BASE64(method:password)@host:port или старый формат BASE64(method:password@host:port)
    private fun parseShadowsocks(link: String): ServerConfig? {
        val (core, name) = splitFragment(link)
        val body = core.substring("ss://".length)
        val method: String
        val password: String
        val address: String
        val port: Int
        val params: Map<String, String>
        val at = body.lastIndexOf('@')
        if (at >= 0) {
            // новый формат: userinfo (base64 или открытый "method:password")
            val userInfo = body.substring(0, at)
            // Userinfo is tried as base64 needing only a colon, else taken as URL-encoded plain
            // text. The password is everything after the first colon, so it may contain colons.
            val decodedUserInfo = tryDecodeBase64(userInfo, requireLink = false) ?: decode(userInfo)
            val colonAt = decodedUserInfo.indexOf(':')
            if (colonAt < 0) return null
            method = decodedUserInfo.substring(0, colonAt)
            password = decodedUserInfo.substring(colonAt + 1)
            val (hp, query) = splitQuery(body.substring(at + 1))
            params = query
            val hp2 = splitHostPort(hp)
            address = hp2.first
            port = hp2.second
        } else {
            // старый формат: всё тело закодировано целиком
            val decoded = tryDecodeBase64(body, requireLink = false) ?: return null
            // The last '@' separates the host, so the password may contain '@'.
            val at2 = decoded.lastIndexOf('@')
            if (at2 < 0) return null
            val userInfo = decoded.substring(0, at2)
            params = emptyMap()
            val hp2 = splitHostPort(decoded.substring(at2 + 1))
            address = hp2.first
            port = hp2.second
            val colonAt = userInfo.indexOf(':')
            if (colonAt < 0) return null
            method = userInfo.substring(0, colonAt)
            password = userInfo.substring(colonAt + 1)
        }
        if (address.isEmpty()) return null
        val id = makeId(address, port, name)
        return ServerConfig(
            id = id,
            name = name.ifEmpty { address },
            type = "shadowsocks",
            address = address,
            port = port,
            password = password,
            method = method,
            tls = buildTls(params),
            transport = buildTransport(params),
        )
    }
}
