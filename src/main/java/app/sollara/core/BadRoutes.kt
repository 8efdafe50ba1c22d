package app.sollara.core

/**
 * Запоминает «плохие маршруты» — связки сервер+способ обхода, которые не сработали,
 * и держит их под запретом на срок [penaltyMs].
 *
 * Потокобезопасно: все обращения к таблицам идут под одним локом.
 */
class BadRoutes {

    // до какого момента (мс) связка считается плохой
    private val until = HashMap<String, Long>()
    // когда отмечали — чтобы сброс по времени выкинул свежее и не тронул старое
    private val markedAt = HashMap<String, Long>()
    private val lock = Any()

    /** Запомнить: связка плохая до сейчас плюс запрет. */
    fun mark(serverId: String, variantKey: String, now: Long) {
        synchronized(lock) {
            val k = key(serverId, variantKey)
            // Marking an already banned pair restarts both the ban and the mark time, so the
            // penalty always counts from the latest failure.
            until[k] = now + penaltyMs
            markedAt[k] = now
        }
    }

    // Снимает записи, отмеченные не раньше sinceMs; более старые остаются.
    // Возвращает, сколько записей забыто.
    fun clear(sinceMs: Long): Int {
        synchronized(lock) {
            // Example: after marks at t-5 and t+3, clear(t) forgets only the t+3 pair and returns
            // 1.
            val forget = markedAt.filterValues { it >= sinceMs }.keys.toList()
            forget.forEach { until.remove(it); markedAt.remove(it) }
            return forget.size
        }
    }

    fun isBad(serverId: String, variantKey: String, now: Long): Boolean {
        synchronized(lock) {
            val k = key(serverId, variantKey)
            val t = until[k] ?: return false
            if (now < t) return true
            // Only until is cleaned here. markedAt keeps the entry, so a later clear(sinceMs) can
            // still remove and count this pair.
            until.remove(k)              // запрет вышел — вариант снова годится
            return false
        }
    }

    /** Сколько пар сейчас на запрете (только не истёкших). */
    fun count(now: Long): Int = synchronized(lock) { until.values.count { it > now } }

    /** Забыть всё. */
    fun clear() {
        synchronized(lock) {
            until.clear()
            markedAt.clear()
        }
    }

    companion object {
        /**
         * A pair marked at 0 stays bad through 599 999 ms. At exactly 600 000, isBad returns
         * false.
         */
        const val penaltyMs = 10 * 60 * 1000L      // 10 минут запрета

        val shared = BadRoutes()

        /**
         * A single string key per server and variant pair, used by both maps.
         */
        fun key(serverId: String, variantKey: String) = "$serverId@$variantKey"

        fun nowMs(): Long = System.currentTimeMillis()
    }
}
