package app.sollara.core

/**
 * Каталог вариантов подключения и порядок попыток.
 */
object Variants {

    /**
     * Полный список вариантов для сервера, в порядке попыток.
     * Первым идёт вариант «как в ссылке».
     */
    fun forServer(server: ServerConfig, altPorts: List<Int> = RemoteSettings.builtin.altPorts): List<Variant> {
        // as-is always comes first, so ordered() moves only a remembered non-first variant.
        val result = mutableListOf(Variant.asIs)
        if (!server.tls.enabled) return result            // без TLS — подбирать нечего
        // An empty type counts as TCP, so it also gets flow and fingerprint variants.
        if (server.transport.type != "tcp" && server.transport.type != "raw" && server.transport.type.isNotEmpty()) {
            // Под ws/grpc flow и fingerprint не трогаем — только альт-порт.
            return result + portVariants(server, altPorts)
        }
        // Переключаем XTLS-Vision на противоположное.
        if (server.flow.isNotEmpty()) {
            // An empty string, unlike null, actively clears flow when applied.
            result += Variant("no-flow", "без XTLS-Vision", flow = "")
        } else {
            result += Variant("flow-vision", "с XTLS-Vision", flow = "xtls-rprx-vision")
        }
        // Пробуем другой отпечаток: chrome ↔ firefox.
        val altFp = if (server.tls.fingerprint == "chrome") "firefox" else "chrome"
        result += Variant("fp-$altFp", "отпечаток $altFp", fingerprint = altFp)
        result += portVariants(server, altPorts)
        return result
    }

    private fun portVariants(server: ServerConfig, ports: List<Int>): List<Variant> {
        // Other ports get no alt-port variants, even if altPorts is non-empty.
        if (server.port != 443) return emptyList()        // альт-порты только для 443
        return ports.map { p -> Variant("port-$p", "порт $p", port = p) }
    }

    /**
     * Упорядочить варианты так, чтобы начать с последнего работавшего
     * (запомненного для сервера). Запомненный вариант ставим первым, остальных
     * сохраняем в прежнем порядке.
     */
    fun ordered(server: ServerConfig, remembered: String?, altPorts: List<Int> = RemoteSettings.builtin.altPorts): List<Variant> {
        val all = forServer(server, altPorts)
        val idx = all.indexOfFirst { it.key == remembered }
        // -1 (no match or null remembered) and 0 (already first) both keep the list unchanged.
        if (idx <= 0) return all
        return listOf(all[idx]) + all.filterIndexed { i, _ -> i != idx }
    }

    /**
     * Переставить варианты так, чтобы сначала шли с альт-портом.
     * Порядок внутри каждой группы сохраняется.
     */
    fun portsFirst(list: List<Variant>): List<Variant> =
        list.filter { it.port != null } + list.filter { it.port == null }

    /**
     * Перестроить остаток плана после отказа сервера: все варианты этого сервера
     * с альт-портом переносятся в начало, остальные попытки идут следом в прежнем порядке.
     * Если для сервера таких вариантов нет, оставляем как было.
     */
    fun afterRefusal(remaining: List<Attempt>, serverId: String): List<Attempt> {
        val choice = remaining.filter { it.server.id == serverId && it.variant.port != null }
        if (choice.isEmpty()) return remaining
        // Same predicate as choice, so each attempt appears exactly once and both groups keep
        // their order.
        return choice + remaining.filterNot { it.server.id == serverId && it.variant.port != null }
    }

    /**
     * Собрать план попыток для списка серверов с чередованием по «волнам»:
     * сначала первый вариант каждого сервера, затем второй и так далее.
     * Внутри каждого сервера — его варианты в порядке предпочтения (запомненный
     * первым).
     *
     * isBad(serverId, variantKey) помечает заведомо нерабочие варианты, — их
     * отправляем в конец, в «хвост».
     */
    fun plan(
        servers: List<ServerConfig>,
        remembered: (serverId: String) -> String?,
        isBad: (serverId: String, variantKey: String) -> Boolean = { _, _ -> false },
        altPorts: List<Int> = RemoteSettings.builtin.altPorts,
        preferPorts: Boolean = false,
    ): List<Attempt> {
        val perServer: List<List<Variant>> = servers.map { s ->
            val vars = ordered(s, remembered(s.id), altPorts)
            if (preferPorts) portsFirst(vars) else vars
        }
        // No servers gives 0 waves and an empty plan.
        val maxLen = perServer.maxOfOrNull { it.size } ?: 0
        // The partition below is stable, so bad attempts keep their wave order at the tail.
        val ordered = buildList {
            for (w in 0 until maxLen) {
                for (i in servers.indices) {
                    // Shorter lists drop out of later waves. Example: A has 4 variants and B (no
                    // TLS) has 1, giving A0, B0, A1, A2, A3.
                    if (w < perServer[i].size) add(Attempt(servers[i], perServer[i][w]))
                }
            }
        }
        // Заведомо нерабочие пары — в конец (хвостом).
        return ordered.partition { !isBad(it.server.id, it.variant.key) }.let { (ok, bad) -> ok + bad }
    }

    /** Применить параметры варианта к серверу (копия, сам ServerConfig не трогаем). */
    fun apply(server: ServerConfig, variant: Variant?): ServerConfig {
        // Returns the same instance, not a copy.
        if (variant == null) return server
        return server.copy(
            port = variant.port ?: server.port,
            flow = variant.flow ?: server.flow,
            spiderX = variant.spiderX ?: server.spiderX,
            tls = if (variant.fingerprint != null) server.tls.copy(fingerprint = variant.fingerprint) else server.tls,
        )
    }
}
