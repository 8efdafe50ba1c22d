package app.sollara.tunnel

/**
 * Состояние туннеля. [state]: disconnected / connecting / connected.
 */
data class TunnelStatus(
    val state: String = "disconnected",
    val text: String = "",
    val uplink: Long = 0,
    val downlink: Long = 0,
    val serverName: String = "",
    val variantLabel: String = "",
    val coreVersion: String = "",
)
