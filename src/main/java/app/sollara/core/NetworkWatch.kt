package app.sollara.core

/**
 * Stabilise-then-verify roam state machine: a new path triggers a recovery only after
 * it holds for [settleMs] AND its type is re-verified, so a flap whose path changes
 * back mid-stabilise does not trigger a reconnect. Pure with an injected clock.
 */
class NetworkWatch(
    settled: String = "",
    val settleMs: Long = 5000,
) {
    enum class Step { IGNORE, WAIT }

    var settled: String = settled
        private set
    private var pending: Pair<String, Long>? = null

    /** A path change landed: what to do. */
    fun observe(kind: String, now: Long): Step {
        if (kind.isEmpty() || kind == "other") return Step.IGNORE
        // The first real kind becomes the baseline without triggering recovery.
        if (settled.isEmpty()) { settled = kind; return Step.IGNORE }
        // Further changes are ignored until confirm clears the pending one.
        if (pending != null) return Step.IGNORE // already stabilising
        if (kind == settled) return Step.IGNORE
        pending = kind to now
        return Step.WAIT
    }

    /**
     * Settle window elapsed for [actual] (the probed transport kind): true to recover.
     * A flap back to [settled] mid-stabilise is silence.
     */
    fun confirm(actual: String, now: Long): Boolean {
        val (pk, since) = pending ?: return false
        // With a pending change since 1000 and the default 5000ms window, confirm at 5999 waits
        // and at 6000 decides.
        if (now - since < settleMs) return false
        // Once the window has passed, the pending change is consumed whatever the outcome.
        pending = null
        if (actual.isEmpty() || actual == "other") return false
        // Any verified move away from the baseline recovers, even to a kind other than the pending
        // one.
        if (actual != settled) { settled = actual; return true }
        if (actual != pk) return false
        settled = actual
        return true
    }

    /** A post-recovery probe found connectivity gone/moved. */
    fun needsAttention(actual: String): Boolean {
        if (actual.isEmpty() || actual == "other") return false
        // While stabilising, confirm decides instead.
        if (pending != null) return false
        if (settled.isEmpty()) return false
        return actual != settled
    }
}
