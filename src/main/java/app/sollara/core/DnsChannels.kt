package app.sollara.core

import android.util.Base64
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Резервный источник списка каналов: TXT-записи, читаемые через DNS-over-HTTPS (JSON).
 *
 * Сам список ПОДПИСАН (в TXT — подписанный payload, целиком или разбитый на части по имени
 * `<name><индекс>.<домен>`) и перед использованием проверяется через RemoteChannels.verify,
 * поэтому неподписанные TXT отбрасываются.
 */
object DnsChannels {

    /** Имена TXT-записей со списком каналов. */
    val names = listOf("_cfg.primary-host.example", "_cfg.backup-host.example")

    private const val TIMEOUT_MS = 8000

    /** DoH-резолверы (JSON API); опрашиваются параллельно. */
    val resolvers = listOf(
        "https://cloudflare-dns.com/dns-query",
        "https://dns.google/resolve",
        "https://dns.quad9.net:5053/dns-query",
    )

    /** Опрашивает все пары имя×резолвер параллельно и берёт проверенный payload с наибольшей версией. */
    suspend fun fetch(log: ((String) -> Unit)? = null): RemoteChannels.Payload? = coroutineScope {
        // Two names and three resolvers give six concurrent queries. Failures become null and are
        // dropped. maxByOrNull keeps the first entry among equal versions and returns null when
        // none pass.
        val best = names
            .flatMap { name -> resolvers.map { resolver -> name to resolver } }
            .map { (name, resolver) -> async(Dispatchers.IO) { one(name, resolver, log) } }
            .awaitAll()
            .filterNotNull()
            .maxByOrNull { it.version }
        if (best != null) log?.invoke("список каналов из DNS: версия ${best.version}")
        best
    }

    /** Одна пара имя/резолвер: запрос → payload (целиком или из частей) → verify(подпись). */
    private suspend fun one(
        name: String,
        resolver: String,
        log: ((String) -> Unit)?,
    ): RemoteChannels.Payload? = withContext(Dispatchers.IO) {
        val answer = query(name, resolver) ?: return@withContext null
        // 1) Короткий payload лежит в одном TXT целиком.
        var data = decode(answer)
        // 2) Длинный — распадается в `<name>0.<домен>`, `<name>1….` — собираем в порядке индекса.
        if (data == null) {
            // The single-record decode failed, so the record is treated as a chunk header. Without
            // a valid `n=` this pair gives nothing.
            val total = chunkCount(answer) ?: return@withContext null
            // Chunks are read from the same resolver that answered the header.
            data = chunks(name, total, resolver)
        }
        if (data == null) return@withContext null
        val verified = RemoteChannels.verify(data)
        if (verified == null) log?.invoke("список каналов из DNS ($name): подпись не сошлась, отбрасываю")
        verified
    }

    /** GET через DoH (JSON). Возвращает тело ответа или null при сбое. */
    private fun query(name: String, resolver: String): String? = runCatching {
        val url = "$resolver?name=${URLEncoder.encode(name, "UTF-8")}&type=TXT"
        val r = Http.get(
            url, TIMEOUT_MS,
            mapOf("Accept" to "application/dns-json", "Cache-Control" to "no-cache"),
        )
        // A non-200 status gives null, and runCatching turns timeouts and I/O errors into null as
        // well.
        r.body.takeIf { r.code == 200 }
    }.getOrNull()

    /** Число частей из `n=…` в TXT первого имени (null, если это не многочастный ответ). */
    private fun chunkCount(answer: String): Int? {
        val txt = txt(answer) ?: return null
        // For example, `n=3;x=1` gives 3. A missing or non-numeric `n=` gives null.
        return txt.split(';').firstOrNull { it.startsWith("n=") }?.removePrefix("n=")?.toIntOrNull()
    }

    /** Забирает `<name><i>.<домен>` для i=0..total-1 параллельно и склеивает в base64-поток. */
    private suspend fun chunks(
        base: String,
        total: Int,
        resolver: String,
    ): ByteArray? {
        // This caps the parallel chunk queries at 64.
        if (total <= 0 || total > 64) return null
        // Вставляем индекс после первой метки: `_cfg.primary-host.example` → `_cfg0.primary-host.example`.
        val dot = base.indexOf('.')
        // The first label must be non-empty for the index to be inserted.
        if (dot <= 0) return null
        val head = base.substring(0, dot)
        val tail = base.substring(dot + 1)
        val parts = coroutineScope {
            (0 until total).map { i ->
                async(Dispatchers.IO) {
                    val a = query("$head$i.$tail", resolver) ?: return@async null
                    txt(a)
                }
            }.awaitAll()
        }
        // One missing chunk would corrupt the base64 stream, so the whole set is rejected.
        if (parts.any { it == null }) return null
        // awaitAll keeps list order, so the chunks are joined by index.
        return runCatching { Base64.decode(parts.joinToString(""), Base64.DEFAULT) }.getOrNull()
    }

    /**
     * Первая TXT-запись ответа как сырая строка (для чтения `n=`): части `"…" "…"` склеиваются,
     * кавычки и пробелы снимаются.
     */
    private fun txt(body: String): String? {
        val answers = runCatching { JSONObject(body).optJSONArray("Answer") }.getOrNull() ?: return null
        for (i in 0 until answers.length()) {
            val aobj = answers.optJSONObject(i) ?: continue
            if (aobj.optInt("type") != 16) continue                       // TXT
            // All quotes and spaces are removed, so split TXT strings join into one token.
            return (aobj.optString("data", null) ?: continue)
                .replace("\" \"", "").replace("\"", "").replace(" ", "").trim()
        }
        return null
    }

    /** Первая TXT-запись → байты подписанного payload (base64); null, если пусто или не base64. */
    private fun decode(body: String): ByteArray? {
        val txt = txt(body) ?: return null
        // An empty decode counts as failure, so the caller falls through to the chunk path.
        return runCatching { Base64.decode(txt, Base64.DEFAULT) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
