package app.sollara.core

/**
 * "No mobile internet" detector: when connections are refused often enough in a row,
 * tells apart a network that is simply down from a real block. Pure: the internet
 * probe result is passed in, so it is directly testable.
 */
object NoNetwork {
    /** Hosts to reach on [INTERNET_PORT] when checking whether the internet is up. */
    val internetHosts: List<String> = listOf("ya.ru", "vk.com")
    const val INTERNET_PORT = 443
    const val INTERNET_TIMEOUT_MS = 2000

    /** A failed connect finishing faster than this (ms) counts as an instant failure. */
    const val INSTANT_MS = 100

    const val noInternetText =
        "\u041d\u0435\u0442 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0433\u043e \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0430 (\u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0438\u043b \u0441\u0435\u0442\u044c). \u0416\u0434\u0443 \u0441\u0432\u044f\u0437\u044c\u2026"

    enum class Verdict {
        /** Not enough evidence. */
        UNKNOWN,
        /** The network itself is down. */
        NO_INTERNET,
        /** The network is up, yet connections are refused: a real block. */
        BLOCKED,
    }

    /** Pure decision. [refusals] = refusal streak; [threshold] the streak length that
     * counts; [internetReachable] = whether the internet probe SUCCEEDED, or null for
     * "not evaluated". */
    fun verdict(refusals: Int, threshold: Int, internetReachable: Boolean?): Verdict {
        // A non-positive threshold disables the verdict; a streak below the threshold stays
        // UNKNOWN whatever the probe said.
        if (threshold <= 0 || refusals < threshold) return Verdict.UNKNOWN
        return when (internetReachable) {
            // Past the threshold but without a probe result, there is still no decision.
            null -> Verdict.UNKNOWN
            // Example: 3 refusals, threshold 3 and a successful probe give BLOCKED; a failed probe
            // gives NO_INTERNET.
            true -> Verdict.BLOCKED
            false -> Verdict.NO_INTERNET
        }
    }

    /** Whether the streak of instant failures [consecutiveInstant] reached [threshold]
     * (a non-positive threshold disables it). */
    fun looksLikeNoNetwork(consecutiveInstant: Int, threshold: Int): Boolean =
        threshold > 0 && consecutiveInstant >= threshold
}
