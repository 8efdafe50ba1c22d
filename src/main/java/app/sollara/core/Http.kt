/*
 * Sends blocking GET and JSON POST requests through HttpURLConnection and returns the status code,
 * the body text and the headers together. GET handles 3xx responses itself by calling itself
 * recursively with a hop counter, so the caller's headers and timeout are resent on every hop.
 * Both methods store the server's clock offset in the shared volatile clockSkewSec after each
 * response. For status 400 and above, both methods read the body from the error stream, and
 * neither throws on an HTTP error status.
 */
package app.sollara.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Минимальный HTTP-клиент на HttpURLConnection. */
object Http {
    /**
     * Header names are lowercased, and multiple values for one name are joined with ", ".
     */
    class Response(val code: Int, val body: String, val headers: Map<String, String>)

    class HttpError(text: String) : Exception(text)

    /**
     * Global setting sent as User-Agent by both methods; a caller's headers map can override it
     * for one request.
     */
    var userAgent: String = "SollaRa-Android/1.0"

    /** clock-skew в секундах (now - Date сервера). */
    @Volatile
    var clockSkewSec: Long? = null

    /**
     * The offset is positive when the local clock is ahead, e.g. local 1_005_000 ms and server
     * Date 1_000_000 ms gives 5. When Date is missing, the method gets the default 0 and leaves
     * the previous value as it was.
     */
    private fun noteClock(c: HttpURLConnection) {
        try {
            val d = c.getHeaderFieldDate("Date", 0L)
            if (d > 0L) clockSkewSec = (System.currentTimeMillis() - d) / 1000L
        } catch (_: Exception) { /* best-effort */ }
    }

    /** GET с ручным follow-redirect; [redirects] — число уже пройденных перенаправлений. */
    @Throws(HttpError::class, IOException::class)
    fun get(
        url: String,
        timeoutMs: Int = 10_000,
        headers: Map<String, String> = emptyMap(),
        redirects: Int = 0,
    ): Response {
        // The first call passes 0, so at most five redirects are followed; the sixth hop arrives
        // with 6 and fails.
        if (redirects > 5) throw HttpError("слишком много перенаправлений")
        val parsed = try {
            URL(url)
        } catch (_: Exception) {
            throw HttpError("неверный адрес")
        }
        val conn = parsed.openConnection() as HttpURLConnection
        try {
            // Without this, 3xx responses would never reach the branch below that counts hops.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept", "*/*")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }

            val code = conn.responseCode
            // Called after responseCode, because the response headers exist only once the response
            // has been read.
            noteClock(conn)
            if (code in 300..399) {
                val loc = conn.getHeaderField("Location") ?: throw HttpError("перенаправление без адреса")
                val next = try {
                    // Relative Location values are resolved against the current URL. If resolution
                    // fails, the raw value is passed on, and parsing it in the next call can raise
                    // HttpError.
                    URL(parsed, loc).toString()
                } catch (_: Exception) {
                    loc
                }
                return get(next, timeoutMs, headers, redirects + 1)
            }
            // errorStream may be null, in which case the body becomes an empty string.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val hmap = HashMap<String, String>()
            // HttpURLConnection lists the status line under a null key, so that entry is skipped.
            conn.headerFields.forEach { (k, v) ->
                if (k != null && !v.isNullOrEmpty()) hmap[k.lowercase()] = v.joinToString(", ")
            }
            return Response(code, body, hmap)
        } finally {
            conn.disconnect()
        }
    }

    /** POST JSON. */
    @Throws(HttpError::class, IOException::class)
    fun postJson(
        url: String,
        json: String,
        timeoutMs: Int = 25_000,
        headers: Map<String, String> = emptyMap(),
    ): Response {
        val parsed = try {
            URL(url)
        } catch (_: Exception) {
            throw HttpError("неверный адрес")
        }
        val conn = parsed.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", userAgent)
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Request properties must be set before this line, because opening the output stream
            // starts the connection; redirects are not followed here, so a 3xx is returned as-is.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            noteClock(conn)
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val hmap = HashMap<String, String>()
            conn.headerFields.forEach { (k, v) ->
                if (k != null && !v.isNullOrEmpty()) hmap[k.lowercase()] = v.joinToString(", ")
            }
            return Response(code, body, hmap)
        } finally {
            conn.disconnect()
        }
    }
}
