package app.sollara.core

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Удалённый список каналов. Сервер отдаёт шаблоны ссылок с плейсхолдером
 * вместо ключа, а ключ подставляет клиент. Список проверяется подписью Ed25519
 * по зашитому в клиент публичному ключу. Без валидной подписи ссылки не принимаются.
 */
object RemoteChannels {

    // Один и тот же список раздаётся с нескольких адресов; берётся самый новый по версии.
    val sources = listOf(
        "https://channels-main.example/channels.json",
        "https://channels-mirror.example/app/channels.json",
    )

    /**
     * Публичный ключ Ed25519 (32 байта, base64), которым проверяется подпись списка.
     */
    const val publicKeyBase64 = "fv3OB2AuvJy7mHgXhjhkXF25QBfWiF2rd4WVgmnlbfY="

    class Payload(
        val version: Int,
        val templates: List<String>,
        /**
         * Настройки из списка, разобранные при чтении.
         */
        val settings: RemoteSettings = RemoteSettings.builtin,
        /**
         * Сырой JSON блока settings, если он был.
         */
        val settingsJson: String? = null,
    )

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
     */
    const val FRESH_MS = 60L * 60 * 1000
    /**
     * Per-request HTTP timeout of 10,000 ms (10 s) for each source.
     */
    private const val TIMEOUT_MS = 10_000

    /** Проверяет подпись и возвращает разобранный список, либо null при любой неудаче. */
    fun verify(data: ByteArray): Payload? {
        return try {
            val envelope = JSONObject(String(data))
            val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
            val sig = Base64.decode(envelope.getString("sig"), Base64.DEFAULT)
            // The signature covers the payload bytes exactly as decoded. The body is parsed only
            // after it verifies, so no unsigned content is ever read.
            if (!validSignature(payload, sig)) return null
            val body = JSONObject(String(payload))
            // A missing or non-numeric version becomes -1 and rejects the list. Version 0 is still
            // accepted.
            val version = body.optInt("version", -1)
            if (version < 0) return null
            val arr = body.optJSONArray("templates") ?: return null
            // Entries that are not strings are dropped silently instead of failing the whole list.
            val raw = (0 until arr.length()).mapNotNull { arr.opt(it) as? String }
            // Каждая ссылка обязана содержать плейсхолдер и парситься во что-то рабочее.
            val templates = raw.filter { tpl ->
                tpl.contains(BuiltinChannels.keyPlaceholder) &&
                    ServerLink.parse(tpl.replace(BuiltinChannels.keyPlaceholder, "00000000-0000-4000-8000-000000000000")) != null
            }
            // без рабочих шаблонов список бесполезен
            if (templates.isEmpty()) return null
            // When there is no settings block, settingsJson stays null.
            val settingsObj = body.optJSONObject("settings")
            Payload(version, templates, RemoteSettings.parse(settingsObj), settingsObj?.toString())
        } catch (t: Exception) {
            null
        }
    }

    /** Ed25519-подпись под байтами payload, либо false при любой неудаче. */
    private fun validSignature(payload: ByteArray, sig: ByteArray): Boolean {
        return try {
            val spec = EdDSANamedCurveTable.getByName("Ed25519")
            val pubKey = EdDSAPublicKey(
                EdDSAPublicKeySpec(Base64.decode(publicKeyBase64, Base64.DEFAULT), spec),
            )
            val engine = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
            engine.initVerify(pubKey)
            engine.update(payload)
            engine.verify(sig)
        } catch (t: Exception) {
            false
        }
    }

    /**
     * Качает со всех источников и через DnsChannels параллельно и берёт самый
     * свежий (по version).
     */
    suspend fun fetch(log: ((String) -> Unit)? = null): Payload? {
        // Each source yields a Payload or null. Nulls (failed or unverified sources) are dropped
        // before choosing.
        val results = coroutineScope {
            (sources.map { url -> async(Dispatchers.IO) { fetchOne(url, log) } } +
                async(Dispatchers.IO) { DnsChannels.fetch(log) })
                .awaitAll()
                .filterNotNull()
        }
        // On equal versions maxByOrNull keeps the first one: HTTP sources in list order, then DNS.
        // Sources at versions 5, 7 and 7 give the first 7.
        val best = results.maxByOrNull { it.version }
        if (best != null) log?.invoke("список каналов: версия ${best.version}, каналов ${best.templates.size}")
        else log?.invoke("список каналов: ни один источник не ответил")
        return best
    }

    private suspend fun fetchOne(url: String, log: ((String) -> Unit)?): Payload? =
        withContext(Dispatchers.IO) {
            try {
                val resp = Http.get(url, TIMEOUT_MS, mapOf("Cache-Control" to "no-cache"))
                // A non-200 status counts as an unavailable source and is not logged.
                if (resp.code != 200) return@withContext null
                verify(resp.body.toByteArray()) ?: run {
                    log?.invoke("список каналов с ${Subscription.safeUrl(url)}: подпись не сошлась, отбрасываю")
                    null
                }
            } catch (t: Exception) { null }
        }

    /** Подставляет ключ на место плейсхолдера, готовые ссылки для записи в подписку. */
    fun links(payload: Payload, key: String): List<String> =
        payload.templates.map { it.replace(BuiltinChannels.keyPlaceholder, key) }
}
