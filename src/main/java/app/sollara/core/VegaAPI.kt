package app.sollara.core

import java.net.URI
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** Endpoints and deep links. */
object VegaAPI {
    const val baseURL: String = "https://edge.service.example"

    /** API hosts that [onEveryHost] spreads a request over. */
    val apiHosts = listOf("cdn.service.example", "kz.service.example", "edge.service.example", "api.service.example")

    /** Expand a URL to try on every API host (URLs on other hosts stay single). */
    fun onEveryHost(url: String): List<String> {
        val uri = runCatching { URI(url) }.getOrNull()
        // An unparseable or host-less URL comes back as a one-element list.
        val host = uri?.host ?: return listOf(url)
        if (host !in apiHosts) return listOf(url)
        return apiHosts.map { h ->
            val u = URI(url)
            // Port -1 and null user info drop any explicit port or credentials. Only the host
            // changes, and hosts come in apiHosts order.
            URI(u.scheme, null, h, -1, u.path, u.query, u.fragment).toString()
        }
    }

    /** Device id appended to URLs by [withDevice]. */
    @Volatile var deviceId: String = ""

    /** Append the default time zone id as `tz=` unless the URL already has one. */
    fun withTimeZone(url: String): String {
        val zone = TimeZone.getDefault().id   // e.g. "Europe/Kyiv"
        if (zone.isEmpty() || "tz=" in url) return url
        // Keeps only letters, digits, '-', '_' and '/', and encodes '/', so "Europe/Kyiv" becomes
        // "Europe%2FKyiv".
        val safe = zone.filter { it.isLetterOrDigit() || it == '-' || it == '_' || it == '/' }.replace("/", "%2F")
        val sep = if ("?" in url) "&" else "?"
        return "$url${sep}tz=$safe"
    }

    /** Add the device id (ASCII letters and digits, at most 40) to a config URL. */
    fun withDevice(url: String): String {
        val id = deviceId.filter { it.isLetterOrDigit() && it.code < 128 }.take(40)
        if (id.isEmpty() || "dev=" in url) return url
        val sep = if ("?" in url) "&" else "?"
        return "$url${sep}dev=$id"
    }

    /** Pin the server to a two-letter country code ("US","DE",...). Ignored for "" / invalid. */
    fun withCountry(url: String, code: String): String {
        val c = code.trim().uppercase(Locale.ROOT)
        // " de " becomes "DE". Anything other than two ASCII letters leaves the URL unchanged.
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return url
        if ("country=" in url) return url
        val sep = if ("?" in url) "&" else "?"
        return "$url${sep}country=$c"
    }

    fun subscriptionURL(key: String) = "$baseURL/sub?key=$key"
    const val privacyURL = "https://www.site.example/app/privacy.html"
    const val supportEmail = "support@mail.example"
    fun supportURL() = "mailto:" + supportEmail + "?subject=Vega"

    // Payments go through the Telegram bot. [buyURL] deep-links straight into a
    // specific key (start=key-<uuid>), so the bot knows whose subscription to extend.
    const val botURL = "https://t.me/example_bot"
    fun buyURL(key: String?): String = if (key != null) "$botURL?start=key-$key" else "$botURL?start=buy"

    // Invite link: deep link to the bot with a `start` payload.
    const val inviteURL: String = "$botURL?start=invite"

    /** True when the whole input is exactly one canonical UUID (a bare key). */
    fun looksLikeKey(raw: String): Boolean {
        val t = raw.trim()
        // fromString also accepts short groups such as "1-1-1-1-1", so the 36-character check
        // keeps only the full 8-4-4-4-12 form.
        return try { UUID.fromString(t); t.length == 36 } catch (e: Exception) { false }
    }

    /** Normalize what's in the clipboard to a bare subscription key, whether
     *  the user pasted just the UUID or the full subscription URL. */
    fun normalizeKey(raw: String): String {
        var s = raw.trim()
        // If it looks like a URL, pull the key query param out.
        val lower = s.lowercase(Locale.ROOT)
        // The prefixes are all lowercase, so matching against the lowercased input is
        // case-insensitive, while the key is cut from the original string.
        for (prefix in listOf("$baseURL/sub?key=", "https://api.service.example:8443/sub?key=")) {
            if (lower.startsWith(prefix)) { s = s.substring(prefix.length); break }
        }
        // Trim anything after the UUID if the user pasted extra query params.
        val stop = s.indexOfFirst { it == '&' || it == '#' || it == '/' || it == '?' }
        // Text from the first '&', '#', '/' or '?' onward is dropped.
        if (stop >= 0) s = s.substring(0, stop)
        return s.trim().lowercase(Locale.ROOT)
    }
}
