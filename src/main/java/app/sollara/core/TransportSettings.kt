/*
 * Only type "tcp", "raw" or empty gets flow and fingerprint variants.
 */
package app.sollara.core

data class TransportSettings(
    val type: String = "tcp",
    val path: String = "",
    val host: String = "",
    val serviceName: String = "",
    val mode: String = "",
)
