package app.sollara.core

/** Запомненные по сетям серверы, на которых «здесь сработало». Строки
 *  &lt;сеть&gt;=&lt;id&gt;@&lt;ms&gt;. */
object GoodHere {
    /** Потолок числа запоминаемых сетей. */
    const val MAX_NETWORKS = 20

    /** Идентификатор сети: kind или kind|gateway, если gateway не пуст после обрезки пробелов. */
    fun networkId(
        kind: String,
        gateway: String?,
    ): String {
        val trimmed = gateway?.trim().orEmpty()
        return if (trimmed.isEmpty()) kind else "$kind|$trimmed"
    }

    /** Ставит сервер с [id] в начало списка; без id или если он уже первый/не найден — список как есть. */
    fun putFirst(
        servers: List<ServerConfig>,
        id: String?,
    ): List<ServerConfig> {
        id ?: return servers
        val at = servers.indexOfFirst { it.id == id }
        // -1 means not found, and 0 means already first.
        if (at <= 0) return servers
        // The other servers keep their relative order.
        return servers.toMutableList().apply { add(0, removeAt(at)) }
    }

    /** Разбор строки &lt;сеть&gt;=&lt;id&gt;@&lt;ms&gt;; null при неверном формате. */
    fun parse(row: String): Row? {
        // The last '=' and last '@' are used, so the network may contain both, but the id contains
        // neither. Example: "wifi|gw=a1@1700" gives net "wifi|gw", id "a1", ms 1700.
        val eq = row.lastIndexOf('=')
        val at = row.lastIndexOf('@')
        // eq == 0 means an empty network, and at <= eq means no '@' after the '='.
        if (eq <= 0 || at <= eq) return null
        val ms = row.substring(at + 1).toLongOrNull() ?: return null
        val net = row.substring(0, eq)
        val id = row.substring(eq + 1, at)
        if (net.isEmpty() || id.isEmpty()) return null
        return Row(net, id, ms)
    }

    /** Запись кеша. */
    data class Row(
        val net: String,
        val id: String,
        val ms: Long,
    )
}
