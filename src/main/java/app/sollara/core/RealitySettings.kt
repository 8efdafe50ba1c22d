package app.sollara.core

/**
 * Reality-параметры узла, без которых нельзя подключиться:
 * pbk (public key) и sid (short id).
 */
data class RealitySettings(
    val publicKey: String,
    val shortId: String = "",
)
