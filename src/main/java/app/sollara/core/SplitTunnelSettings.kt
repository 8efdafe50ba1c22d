package app.sollara.core

import org.json.JSONArray
import org.json.JSONObject

/// Пользовательский сплит-туннель. `ruDirect` — тумблер "Белый список РФ": ON (по умолч.) = РФ напрямую;
/// OFF = РФ-правила не добавляются, только пользовательские direct/proxy сохраняются.
data class SplitTunnelSettings(
    val enabled: Boolean = true,
    val ruDirect: Boolean = true,
    /// Что пользователь пустил мимо туннеля.
    val direct: List<String> = emptyList(),
    /// Что пользователь принудительно пустил через туннель (обходит и РФ-список, и direct).
    val proxy: List<String> = emptyList(),
    /// Приложения, которые идут мимо туннеля целиком.
    val bypassApps: List<String> = emptyList(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("enabled", enabled)
        put("ruDirect", ruDirect)
        put("direct", JSONArray(direct))
        put("proxy", JSONArray(proxy))
        put("bypassApps", JSONArray(bypassApps))
    }

    companion object {
        fun fromJson(json: String?): SplitTunnelSettings {
            // A null or blank string yields all defaults.
            if (json.isNullOrBlank()) return SplitTunnelSettings()
            return try {
                val o = JSONObject(json)
                fun arr(k: String): List<String> {
                    // A missing or non-array key gives an empty list.
                    val a = o.optJSONArray(k) ?: return emptyList()
                    return (0 until a.length()).map { a.optString(it) }
                }
                SplitTunnelSettings(
                    enabled = o.optBoolean("enabled", true),
                    ruDirect = o.optBoolean("ruDirect", true),
                    direct = arr("direct"),
                    proxy = arr("proxy"),
                    bypassApps = arr("bypassApps"),
                )
            } catch (_: Exception) {
                // Any parse error discards the whole stored object, including all lists.
                SplitTunnelSettings()
            }
        }
    }
}
