/*
 * Picks the network the service routes over from system callbacks, storing it and its kind on the
 * service. update may adopt an available or changed network; losing the adopted one resets it.
 * Both paths reach onKind, which releases queued waiters, then starts observation on the first
 * event or asks the service about restarting.
 */
package app.sollara.tunnel

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import app.sollara.core.BadRoutes

internal class NetCb(private val s: SollaRaService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = update(network)

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = update(network, caps)

    /**
     * Losing any network other than the adopted one changes nothing.
     */
    override fun onLost(network: Network) {
        if (s.underlying == network) {
            s.underlying = null
            s.underlyingKind = "other"
            onKind("other")
        }
    }

    private fun update(
        network: Network,
        caps: NetworkCapabilities? = s.cm.getNetworkCapabilities(network),
    ) {
        // Networks without capabilities or internet access are ignored.
        caps ?: return
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return
        val kind = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
            else -> "other"
        }
        val cur = s.underlying
        // Keep an existing wifi network rather than switching over to cellular
        if (cur == null || cur == network || !(s.underlyingKind == "wifi" && kind == "cellular")) {
            s.underlying = network
            s.underlyingKind = kind
            try {
                s.setUnderlyingNetworks(arrayOf(network))
            } catch (_: Exception) {
            }
            onKind(kind)
        }
    }

    private fun onKind(kind: String) {
        // On kind other, waiters stay queued for a later real network.
        val waiters = synchronized(s.networkBackWaiters) {
            val copy = s.networkBackWaiters.toList()
            if (kind != "other") s.networkBackWaiters.clear()
            copy
        }
        if (kind != "other") {
            waiters.forEach { w -> s.post(w) }
        }
        s.post {
            if (s.firstNetEvent) {
                s.firstNetEvent = false
                s.netWatch.observe(kind, BadRoutes.nowMs())
            } else {
                s.maybeRestart(kind)
            }
        }
    }
}
