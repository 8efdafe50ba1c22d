package app.sollara.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * The CURRENT default network's transport, mapped to the labels the network watch
 * decides with: wifi / cellular / wired / other. "No usable network" reads as "other".
 */
object NetworkKind {
    const val WIFI = "wifi"
    const val CELLULAR = "cellular"
    const val WIRED = "wired"
    /**
     * NetworkWatch compares against the literal "other" and ignores it as no path.
     */
    const val OTHER = "other"

    /** The default network's transport, or [OTHER] when none/internet-less. Swallows any
     * failure (e.g. a missing permission) rather than throwing. */
    fun current(context: Context): String {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Missing capabilities read as OTHER, the same as a network without internet.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return OTHER
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return OTHER
            when {
                // The checks run in order, so a network reporting both wifi and cellular counts as
                // wifi.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CELLULAR
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> WIRED
                else -> OTHER
            }
        } catch (_: Exception) {
            OTHER
        }
    }

    /** Map the raw transport facts to the kind label the watch decides with. Pure and
     * JVM-testable (no Android types): no internet → OTHER; otherwise honour an explicit
     * [primary] preference (wifi/cellular/wired only), else the precedence wifi → cellular
     * → wired → other. */
    fun decide(satisfied: Boolean, primary: String?, usesWifi: Boolean, usesCellular: Boolean, usesWired: Boolean): String {
        if (!satisfied) return OTHER
        // Any other primary value, "other" included, is ignored and falls through to the transport
        // flags.
        val pref = primary?.takeIf { it in listOf(WIFI, CELLULAR, WIRED) }
        if (pref != null) return pref
        return when {
            usesWifi -> WIFI
            usesCellular -> CELLULAR
            usesWired -> WIRED
            else -> OTHER
        }
    }
}
