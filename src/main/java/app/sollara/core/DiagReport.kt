package app.sollara.core

import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Диагностические отчёты: отправка в `/diag` на API-хостах.
 *
 * В отчёт идут событие, версия/ОС/устройство, сеть, короткий `install`-id,
 * сведения о каналах, свои строки журнала и дополнительные поля вызывающего.
 * Если отправить не удалось — событие встаёт в локальную очередь и досылается позже.
 */
object DiagReport {

    /** Поля, добавляемые в каждый отчёт ([send]). */
    @Volatile
    var always: Map<String, Any> = emptyMap()

    private val lock = Any()
    private var lastSent: Long = 0  // минимальный интервал между обычными отправками
    private var lastRoutine: Long = 0  // отдельный лимит для плановых (routine) отправок
    private val MIN_GAP_MS = 60 * 1000L
    /** Плановые отчёты — не чаще раза в 10 мин. */
    private val ROUTINE_GAP_MS = 10 * 60 * 1000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun installId(store: Store): String =
        store.diagInstallId()?.takeIf { it.isNotEmpty() } ?: run {
            // First 8 characters of a random UUID.
            val id = UUID.randomUUID().toString().take(8)
            store.setDiagInstallId(id)
            id
        }

    /**
     * Отправить отчёт. Обычные отправки — не чаще раза в минуту;
     * [routine]=true гейтится отдельно — реже (10 мин).
     */
    fun send(
        event: String,
        store: Store,
        version: String,
        network: String,
        memoryMB: Double? = null,
        extra: Map<String, Any> = emptyMap(),
        routine: Boolean = false
    ) {
        // When disabled, nothing is built and the rate limits stay untouched.
        if (!store.diagReportsEnabled()) return
        // Лимит проверяется до сборки отчёта.
        val now = System.currentTimeMillis()
        // Each kind has its own gap, so routine reports never use up the one-minute limit. The
        // time is recorded before posting, so a failed post still counts.
        synchronized(lock) {
            if (routine) {
                // Sends inside the gap are dropped, not queued.
                if (now - lastRoutine < ROUTINE_GAP_MS) return
                lastRoutine = now
            } else {
                if (now - lastSent < MIN_GAP_MS) return
                lastSent = now
            }
        }

        val body = JSONObject()
        body.put("event", event)
        body.put("version", version)
        body.put("os", "Android ${Build.VERSION.RELEASE}")
        body.put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        body.put("network", network)
        body.put("install", installId(store))
        body.put("channelsVersion", store.remoteChannelsVersion())
        body.put("channels", store.servers().size)
        body.put("log", JSONArray(ownLines()))
        // One decimal place, e.g. 123.456 becomes 123.5.
        if (memoryMB != null) body.put("memoryMB", Math.round(memoryMB * 10.0) / 10.0)
        // Later puts win: extra overrides always, and both can replace the standard fields above.
        for ((k, v) in always) body.put(k, v)
        for ((k, v) in extra) body.put(k, v)
        // Set last, so the event time in seconds cannot be overridden.
        body.put("at", now / 1000)

        val data = body.toString()
        scope.launch {
            // A successful post drains the queue right away.
            if (post(data)) flush(store) else Queue.enqueue(data, store)
        }
    }

    /** Досыл ждущих событий из локальной очереди, если отчёты включены. */
    fun flush(store: Store) {
        if (!store.diagReportsEnabled()) return
        scope.launch { flushBlocking(store) }
    }

    private fun flushBlocking(store: Store) {
        while (true) {
            val pending = store.diagQueue()
            val first = pending.firstOrNull() ?: return
            val data = Queue.delayed(first)
            // Unparseable entries are dropped so they cannot block the queue.
            if (data == null) { store.setDiagQueue(pending.drop(1)); continue }
            if (!post(data)) return  // всё ещё офлайн — попробуем в следующий раз
            // без потери параллельно добавленных событий — сдвигаем только если голова совпала
            synchronized(lock) {
                val now = store.diagQueue()
                if (now.firstOrNull() == first) store.setDiagQueue(now.drop(1))
            }
        }
    }

    /** Перебор API-хостов по очереди. true при первом 2xx. */
    private fun post(data: String): Boolean {
        // An exception or a non-2xx status moves on to the next host.
        for (host in VegaAPI.apiHosts) {
            try {
                val status = Http.postJson("https://$host/diag", data, 12_000).code
                if (status in 200..299) return true
            } catch (_: Exception) {
            }
        }
        return false
    }

    /** Свои строки из кольца (без строк ядра). */
    fun ownLines(limit: Int = 40): List<String> {
        val all = Diag.shared.text().split("\n")
        val kept = ArrayList<String>()
        var lastWasPressure = false
        for (line in all) {
            if (line.isEmpty()) continue
            val sp = line.indexOf(' ')
            // The time prefix is cut before matching, e.g. "12:00:01  ! ядро: x" gives "! ядро:
            // x".
            val body = (if (sp < 0) "" else line.substring(sp)).trim()
            if (body.startsWith("ядро:") || body.startsWith("! ядро:")) continue  // строки ядра — не в /diag
            val isPressure = body.startsWith("память")
            // Only adjacent memory lines collapse, keeping the latest of each run.
            if (isPressure && lastWasPressure) kept.removeAt(kept.size - 1)  // дедуп подряд замеров памяти
            kept.add(line)
            lastWasPressure = isPressure
        }
        return kept.takeLast(limit)
    }

    /** Очередь неотправленных событий в [Store]. */
    object Queue {
        const val LIMIT = 30

        fun enqueue(line: String, store: Store) {
            val flat = line.replace("\n", " ")  // одна запись — одна строка
            if (flat.isEmpty()) return
            // Under the same lock as the flush's shift, so neither write loses the other's entry.
            synchronized(lock) {
                val pending = store.diagQueue().toMutableList()
                pending.add(flat)
                // Oldest entries go first; e.g. 31 pending keeps the last 30.
                if (pending.size > LIMIT) pending.subList(0, pending.size - LIMIT).clear()
                store.setDiagQueue(pending)
            }
        }

        /** Восстановить отложенное событие: пометить delayed + опоздание от момента события. */
        fun delayed(line: String, nowSec: Long = System.currentTimeMillis() / 1000): String? =
            try {
                JSONObject(line).apply {
                    put("delayed", true)
                    // Clamped at zero if the clock went back; e.g. at=1000 and now=1600 give 600.
                    if (has("at")) put("delayedSec", maxOf(0L, nowSec - getLong("at")))
                }.toString()
            } catch (_: Exception) {
                null
            }
    }
}
