package app.sollara.ui

import android.content.Context
import app.sollara.R
import app.sollara.core.Http
import app.sollara.core.XrayConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Диагностика соединения: проверка сайтов (с повтором и
 *  таймингом) + определение публичного IP. Всё — в IO, напрямую
 *  или через локальный прокси туннеля. */
object SelfCheck {

    /**
     * The response body is read whole as text and trimmed, then shown as the address.
     */
    const val addressURL = "https://api.ipify.org"

    fun targets(ctx: Context): List<Pair<String, String>> = listOf(
        ctx.getString(R.string.check_internet) to "https://www.gstatic.com/generate_204",
        "Telegram" to "https://web.telegram.org/",
        "WhatsApp" to "https://mmg.whatsapp.net/",
        "YouTube" to "https://www.youtube.com/generate_204",
        ctx.getString(R.string.check_notifications) to "https://mtalk.google.com/",
    )

    /**
     * With viaTunnel set, every request goes through the local HTTP proxy; otherwise proxying is
     * disabled explicitly.
     */
    fun proxy(viaTunnel: Boolean): Proxy =
        if (viaTunnel) Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", XrayConfig.httpPort)) else Proxy.NO_PROXY

    /** Проверка одного URL: статус + время + один автоматический повтор при
     *  первом же фейле. Возвращает (строка для UI, ok). */
    suspend fun check(
        ctx: Context,
        url: String,
        viaTunnel: Boolean,
        timeoutMs: Int = 12_000
    ): Pair<String, Boolean> {
        val first = attempt(ctx, url, viaTunnel, timeoutMs)
        // A first success returns immediately, so there is no delay and no second request.
        if (first.second) return first
        delay(800)
        val second = attempt(ctx, url, viaTunnel, timeoutMs)
        // A second failure is returned as is; a second success wraps its text in check_second_try
        // and reports ok.
        return if (!second.second) second
        else ctx.getString(R.string.check_second_try, second.first) to true
    }
    private suspend fun attempt(
        ctx: Context,
        url: String,
        viaTunnel: Boolean,
        timeoutMs: Int
    ): Pair<String, Boolean> = withContext(Dispatchers.IO) {
        // The time covers connecting and failures too, so a timeout reports roughly timeoutMs, for
        // example about 12000 ms.
        val started = System.currentTimeMillis()
        try {
            val con = (URL(url).openConnection(proxy(viaTunnel)) as HttpURLConnection).apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                useCaches = false
                setRequestProperty("User-Agent", Http.userAgent)
            }
            // Reading responseCode sends the request, and any positive status counts as ok,
            // including 404 or 500.
            val code = con.responseCode
            con.disconnect()
            ctx.getString(R.string.check_ok_ms, (System.currentTimeMillis() - started).toInt()) to (code > 0)
        } catch (e: Exception) {
            // Any exception, such as a bad URL, a timeout or a proxy refusal, becomes a failure
            // with its elapsed time.
            ctx.getString(R.string.check_fail_ms, (System.currentTimeMillis() - started).toInt()) to false
        }
    }

    /** Публичный IP (через туннель или напрямую), с одним повтором.
     *  Если запрос не прошёл — строка check_addr_unknown. */
    suspend fun address(ctx: Context, viaTunnel: Boolean): String {
        val first = addressOnce(ctx, viaTunnel)
        // Only the exact unknown string triggers the single retry.
        if (first != ctx.getString(R.string.check_addr_unknown)) return first
        delay(800)
        return addressOnce(ctx, viaTunnel)
    }

    private suspend fun addressOnce(ctx: Context, viaTunnel: Boolean): String =
        withContext(Dispatchers.IO) {
            try {
                val con = (URL(addressURL).openConnection(proxy(viaTunnel)) as HttpURLConnection).apply {
                    connectTimeout = 12_000; readTimeout = 12_000
                    useCaches = false
                }
                con.inputStream.bufferedReader()
                    .use { it.readText() }.trim()
                    .ifEmpty { ctx.getString(R.string.check_addr_unknown) }
            } catch (e: Exception) {
                ctx.getString(R.string.check_addr_unknown)
            }
        }
}
