package app.sollara.core

import kotlin.math.ln

/**
 * Pure ordering logic for measured endpoint reordering: orders servers fastest-first
 * by their measured latency. JVM-testable with no framework dependency.
 */
object MeasuredOrder {
    /** "Same band" coarseness: latencies within one step of each other tie, so
     * measurement jitter doesn't reshuffle near-equal endpoints (the stable sort then
     * keeps the original order within a band). */
    const val STEP = 1.4
    /**
     * Worked bands: 25ms or less gives band 9, 30 and 35ms both give 10, 100ms gives 13.
     */
    const val FLOOR = 25

    /** Logarithmic latency band: doubling past ~40ms always changes the band, while
     * sub-[FLOOR] latencies all collapse to one band. */
    fun step(ms: Int): Int = (ln(maxOf(ms, FLOOR).toDouble()) / ln(STEP)).toInt()

    /** A reordered copy of [servers]; unchanged when there are 0–1 servers or no reach.
     * Reachable first (ascending latency band, original order within the same band), then
     * the rest in their original order. [reach] maps id → ms; missing or non-positive
     * counts as unreachable. */
    fun reorder(servers: List<ServerConfig>, reach: Map<String, Int>): List<ServerConfig> {
        // Returns the same list instance here; otherwise a new list.
        if (servers.size <= 1 || reach.isEmpty()) return servers
        // Indices are kept so that ties fall back to the original position explicitly.
        return servers.withIndex()
            .sortedWith { (ia, a), (ib, b) ->
                val ma = reach[a.id] ?: -1
                // A missing id becomes -1, so it sorts with the unreachable ones.
                val mb = reach[b.id] ?: -1
                val ra = ma > 0
                val rb = mb > 0
                if (ra != rb) {
                    if (ra) -1 else 1
                } else if (ra) {
                    val da = step(ma)
                    val db = step(mb)
                    if (da != db) da - db else ia - ib
                } else {
                    ia - ib
                }
            }
            .map { (_, s) -> s }
    }
}
