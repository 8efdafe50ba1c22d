/*
 * Fetches a subscription using the store's preferred country, logging each progress line, and
 * returns null if twenty seconds pass first.
 */
package app.sollara.tunnel

import app.sollara.core.Diag
import app.sollara.core.Subscription

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchSubscriptionResult(url: String, s: SollaRaService): Subscription.Result? {
    return withTimeoutOrNull(20_000L) {
        val tag = s.store.preferredCountry()
        Subscription.fetch(url, tag) { line -> Diag.shared.i(line) }
    }
}
