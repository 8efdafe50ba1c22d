/*
 * Holds TLS options; when enabled is false, Variants.forServer offers only the as-is attempt.
 */
package app.sollara.core

data class TlsSettings(
    val enabled: Boolean,
    val serverName: String = "",
    val fingerprint: String = "chrome",
    val allowInsecure: Boolean = false,
    val reality: RealitySettings? = null,
    val alpn: List<String> = emptyList(),
)
