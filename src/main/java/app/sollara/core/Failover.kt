package app.sollara.core

/**
 * Выбор запасного сервера и попадание инсталла в когорту.
 */
object Failover {
    /** Принудительная доля когорты; null — не задана. */
    @Volatile
    var forceShare: Int? = null

    /**
     * Попадание инсталла в выборку размером [share] процентов.
     * Пустой id или доля <= 0 — не попадает; доля >= 100 — попадают все.
     * Хэш id берётся по модулю 1000003, чтобы не переполняться.
     */
    fun inCohort(installId: String?, share: Int): Boolean {
        if (share > 0 && !installId.isNullOrEmpty()) {
            if (share >= 100) return true
            var h = 0L
            // Reducing on every step keeps h below 1000003, so h * 31 + code never overflows Long.
            // The same id always lands in the same bucket.
            for (ch in installId) h = (h * 31 + ch.code) % 1000003
            // h % 100 is in 0..99, so share 30 admits buckets 0..29.
            if (h % 100 < share) return true
        }
        return false
    }

    /**
     * Запасной сервер для [main]: не тот же id и адрес, поддерживается Xray и не резервный канал.
     * Предпочтительно с тем же транспортом, иначе первый подходящий.
     */
    fun pickBackup(
        main: ServerConfig,
        ordered: List<ServerConfig>,
        reserveNames: List<String>,
    ): ServerConfig? {
        val candidates = ordered.filter {
            it.id != main.id &&
                it.address != main.address &&
                XrayConfig.supports(it.type) &&
                !ReserveChannels.isReserve(it.name, reserveNames)
        }
        // The order of ordered decides ties. The result is null when no candidate is left.
        return candidates.firstOrNull { it.transport.type == main.transport.type } ?: candidates.firstOrNull()
    }
}
