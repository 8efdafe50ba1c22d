package app.sollara.core

/**
 * Резервные каналы: их имена приходят готовым списком, клиент только
 * определяет резервные и переносит их в конец списка серверов.
 */
object ReserveChannels {

    /**
     * Канал резервный, если его имя равно имени из списка, либо оканчивается
     * на `-<имя>`.
     */
    fun isReserve(name: String, names: List<String>): Boolean {
        // Empty names are skipped. For "backup", "nl-backup" matches but "nlbackup" does not.
        return names.any { it.isNotEmpty() && (name == it || name.endsWith("-$it")) }
    }

    /**
     * Переставляет резервные каналы в самый конец списка, с сохранением порядка и в той,
     * и в другой части. При пустом списке резервных список не меняется.
     */
    fun toEnd(servers: List<ServerConfig>, names: List<String>): List<ServerConfig> {
        if (names.isEmpty()) return servers
        // partition keeps relative order, so [a, r1, b, r2] becomes [a, b, r1, r2].
        val (reserve, normal) = servers.partition { isReserve(it.name, names) }
        return normal + reserve
    }
}
