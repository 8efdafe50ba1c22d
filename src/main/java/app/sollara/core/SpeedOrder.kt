package app.sollara.core

/**
 * Порядок обхода серверов по замеренной скорости.
 *
 * Не зависит ни от Android, ни от JSON.
 */
object SpeedOrder {

    /**
     * Во сколько раз сервер должен уступать лучшему в своём узле, чтобы уйти за остальные серверы узла.
     */
    const val TIMES_WEAKER = 5L

    /**
     * Во сколько раз лучший замер должен превосходить замер первого сервера, чтобы встать на его место.
     */
    const val WORTH_PROMOTING = 1.5

    /**
     * Ставит сервер с самым быстрым замером первым, сохраняя порядок остальных. observed: id → байт/с.
     */
    fun <T> apply(servers: List<T>, observed: Map<String, Long>, id: (T) -> String): List<T> {
        if (servers.size <= 1 || observed.isEmpty()) return servers
        var bestIdx = -1
        var bestVal = 0L
        servers.forEachIndexed { idx, s ->
            val v = observed[id(s)] ?: return@forEachIndexed
            if (v > bestVal) { bestVal = v; bestIdx = idx }
        }
        if (bestIdx <= 0) return servers // первый уже победитель, либо нет данных
        // первого не выселяем без заметного выигрыша
        val first = observed[id(servers[0])]
        if (first != null && bestVal < first * WORTH_PROMOTING) return servers
        val reordered = servers.toMutableList()
        reordered.add(0, reordered.removeAt(bestIdx))
        return reordered
    }

    /**
     * Внутри каждого узла переносит серверы, которые в разы слабее лучшего в узле, за остальные,
     * не меняя позиций, занятых узлом.
     */
    fun <T> withinNode(
        servers: List<T>,
        observed: Map<String, Long>,
        id: (T) -> String,
        node: (T) -> String,
    ): List<T> {
        if (servers.size <= 1 || observed.isEmpty()) return servers
        // лучший байт/с по каждому узлу, учитывая только тех, что уже померили
        val bestOfNode = HashMap<String, Long>()
        for (s in servers) {
            val v = observed[id(s)] ?: continue
            if (v <= 0) continue
            bestOfNode[node(s)] = maxOf(bestOfNode[node(s)] ?: 0L, v)
        }
        // вдруг не с чем сравнить
        if (bestOfNode.isEmpty()) return servers
        // позиции серверов каждого узла
        val pinnedSlots = servers.indices.groupBy { node(servers[it]) }
        val result = servers.toMutableList()
        for (idx in pinnedSlots.values) {
            if (idx.size < 2) continue // одиночке переставлять не с кем
            val members = idx.map { servers[it] }
                .withIndex()
                .sortedWith(compareBy({ isWeakWithinNode(bestOfNode, node, observed, id, it.value) }, { it.index }))
                .map { it.value }
            for ((slot, item) in idx.zip(members)) result[slot] = item
        }
        return result
    }

    // true — в TIMES_WEAKER раз слабее лучшего в своём узле. Без замера не судим.
    private fun <T> isWeakWithinNode(
        bestOfNode: HashMap<String, Long>,
        node: (T) -> String,
        observed: Map<String, Long>,
        id: (T) -> String,
        s: T,
    ): Boolean {
        val best = bestOfNode[node(s)] ?: return false
        val v = observed[id(s)] ?: return false
        return best > 0 && v > 0 && v * TIMES_WEAKER < best
    }
}
