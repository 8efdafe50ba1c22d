package app.sollara.core

import java.net.URI
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/** Загрузка подписки приложения и разбор в список серверных ссылок. */
object Subscription {

    /** Результат fetch. HTTP-код сохраняется, чтобы 4xx отличалось от
     *  сетевых сбоев.
     *  expireUnix — дата окончания подписки (UNIX-сек) из заголовка
     *  subscription-userinfo; null, если бэкенд её не прислал. */
    class Result(
        val links: List<String>,
        val error: String? = null,
        val statusCode: Int? = null,
        val expireUnix: Long? = null,
        val countries: List<String> = emptyList(),
    ) {
        /**
         * A 2xx answer with no parsable links is not ok.
         */
        val ok get() = error == null && links.isNotEmpty()
    }

    private const val TIMEOUT_MS = 10_000

    /**
     * Грузим подписку параллельно со всех хостов из VegaAPI.onEveryHost.
     * Первый успешный ответ отдаёт результат; 4xx прерывает перебор.
     */
    suspend fun fetch(url: String, country: String = "",
                      log: ((String) -> Unit)? = null): Result {
        val rawUrl = url.trim()
        if (rawUrl.isEmpty()) return Result(emptyList(), "адрес подписки не задан")
        // Часовой пояс и страна устройства едут в запросе вместе с подпиской.
        val sub = VegaAPI.withCountry(VegaAPI.withTimeZone(rawUrl), country)
        // Устройство добавляем до разбиения по хостам, чтобы все адреса
        // получили одинаковый запрос.
        val deviceUrl = VegaAPI.withDevice(sub)
        val hosts = VegaAPI.onEveryHost(deviceUrl)
        // With zero or one host, the single request runs with the caller's log. The parallel
        // requests get a null log so their lines don't interleave.
        if (hosts.size <= 1) return fetchOne(deviceUrl, log)
        log?.invoke("подписка: спрашиваю ${hosts.size} адресов одновременно")
        // Берём первый успешный ответ.
        return coroutineScope {
            val jobs = hosts.map { h -> async(Dispatchers.IO) { fetchOne(h, null) } }.toMutableList()
            var result = Result(emptyList(), "нет ответа")
            while (true) {
                if (jobs.isEmpty()) {
                    log?.invoke("подписка недоступна ни по одному адресу: ${result.error ?: "?"}")
                    return@coroutineScope result
                }
                val (done, r) = select<Pair<Deferred<Result>, Result>> {
                    jobs.forEach { j -> j.onAwait { j to it } }
                }
                // Only the selected job is removed, so select does not return the same result
                // again, and another job that finished meanwhile is looked at in the next round.
                jobs.remove(done)
                result = r
                if (r.ok) break
                // 4xx — отказ сервера, а не сбой сети: другие хосты ответят
                // так же, дальше не ждём. 5xx и сетевые ошибки перебор не
                // останавливают.
                val sc = r.statusCode
                // A 4xx result stays as the returned result.
                if (sc in 400..499) break
            }
            // Requests still running after a success or a 4xx are cancelled, so the scope doesn't
            // wait for them.
            for (j in jobs) j.cancel()
            if (result.ok) {
                log?.invoke("подписка: получена, серверов ${result.links.size}")
            } else {
                log?.invoke("подписка: сервер ответил ${result.statusCode}")
            }
            result
        }
    }

    /** Один GET-запрос без перебора хостов (для параллельной загрузки выше). */
    internal suspend fun fetchOne(url: String, log: ((String) -> Unit)?): Result =
        withContext(Dispatchers.IO) {
            val trimmed = url.trim()
            log?.invoke("подписка: запрашиваю ${safeUrl(trimmed)}")
            try {
                val r = Http.get(trimmed, TIMEOUT_MS)
                log?.invoke("подписка: сервер ответил ${r.code}, ${r.body.length} символов")
                val expire = parseExpire(r.headers["subscription-userinfo"])
                // Non-2xx results carry no expireUnix, even when the header was present.
                if (r.code !in 200..299) {
                    // Код ответа сохраняем, чтобы отличать отказ сервера
                    // от сбоя сети.
                    return@withContext Result(emptyList(),
                        "сервер ответил ${r.code}", statusCode = r.code)
                }
                // Страны подписки — в заголовке x-vega-countries (через
                // запятую); берём только двухбуквенные коды.
                val countries = (r.headers["x-vega-countries"] ?: "")
                    .split(",").map { it.trim().uppercase() }
                    .filter { it.length == 2 }
                val links = expand(r.body)
                if (links.isEmpty()) {
                    log?.invoke("подписка: в ответе нет ни одной ссылки")
                    return@withContext Result(emptyList(),
                        "в ответе нет ни одной ссылки", statusCode = r.code,
                        expireUnix = expire)
                }
                log?.invoke("подписка: разобрано серверов — ${links.size}")
                Result(links, statusCode = r.code, expireUnix = expire,
                    countries = countries)
            } catch (e: Exception) {
                // The exception message may be null, so the class name is used instead.
                val msg = e.message ?: e.javaClass.simpleName
                log?.invoke("подписка недоступна: $msg")
                // statusCode = null: сетевой сбой.
                Result(emptyList(), msg)
            }
        }

    /**
     * Дата окончания подписки (UNIX-сек) из заголовка ответа
     * `subscription-userinfo: upload=..; download=..; total=..; expire=<unix>`.
     * null — если заголовка нет или expire не положителен.
     */
    fun parseExpire(header: String?): Long? {
        if (header == null) return null
        for (part in header.split(";")) {
            val p = part.trim()
            if (!p.lowercase().startsWith("expire=")) continue
            // Seven is the length of "expire=". Only the integer part is kept, so "expire=12.5"
            // gives 12.
            val ts = p.substring(7).trim().split(".").first().toLongOrNull()
            if (ts != null && ts > 0) return ts
        }
        return null
    }

    /** Тело ответа (возможно, в Base64) → список ссылок, которые разбирает ServerLink.parse. */
    fun expand(body: String): List<String> {
        val trimmed = body.trim()
        val plain = Base64Compat.decodeToString(trimmed) ?: trimmed
        // If the decoded text holds no "://", the body is treated as not Base64 of links, and the
        // raw text is used instead.
        val text = if (plain.contains("://")) plain else trimmed
        // Splitting on both CR and LF leaves empty pieces for CRLF line ends, and the filter drops
        // them.
        return text.split('\n', '\r')
            .map { it.trim() }
            .filter { it.isNotEmpty() && ServerLink.parse(it) != null }
    }

    // Для логов: scheme://host:port/первый-сегмент/…, остальное (вкл. токен)
    // скрываем.
    fun safeUrl(url: String): String {
        if (url.isEmpty()) return "(пусто)"
        return try {
            val u = URI(url)
            // URI.port is -1 when the URL has no port, so nothing is added.
            val port = if (u.port > 0) ":" + u.port else ""
            val firstPathSegment = u.path.split("/").firstOrNull { it.isNotEmpty() }.orEmpty()
            "${u.scheme}://${u.host}$port/$firstPathSegment/…"
        } catch (_: Exception) {
            // URL не парсится — показываем только безопасное начало,
            // остальное (вкл. токен) не пишем в UI/лог.
            url.take(24) + "…"
        }
    }
}
