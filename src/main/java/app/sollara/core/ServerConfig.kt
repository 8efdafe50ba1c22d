/*
 * Converts a server entry to and from a JSON object, so entries can be stored as JSON text and
 * read back. toJson writes every field, nesting TLS, the optional reality block and transport
 * settings as sub-objects. fromJson reverses this, filling each missing key with a fixed default
 * and rejecting entries whose address is missing or empty.
 */
package app.sollara.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ServerConfig(
    val id: String,
    val name: String,
    val type: String,
    val address: String,
    val port: Int,
    val uuid: String = "",
    val password: String = "",
    val method: String = "",
    val flow: String = "",
    val spiderX: String = "",
    val tls: TlsSettings = TlsSettings(enabled = false),
    val transport: TransportSettings = TransportSettings()
) {

    /**
     * The annotation declares JSONException in the method signature, so Java callers must handle
     * it.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("type", type)
        put("address", address)
        put("port", port)
        put("uuid", uuid)
        put("password", password)
        put("method", method)
        put("flow", flow)
        put("spiderX", spiderX)
        put("tls", JSONObject().apply {
            put("enabled", tls.enabled)
            put("serverName", tls.serverName)
            put("fingerprint", tls.fingerprint)
            put("allowInsecure", tls.allowInsecure)
            // The reality key is written only when tls.reality is non-null, and fromJson turns an
            // absent key back into null, so the absence survives a round trip.
            tls.reality?.let {
                put("reality", JSONObject().apply {
                    put("publicKey", it.publicKey)
                    put("shortId", it.shortId)
                })
            }
            // ALPN values are written as a JSON array, and fromJson reads them back by index with
            // optString.
            put("alpn", JSONArray(tls.alpn))
        })
        put("transport", JSONObject().apply {
            put("type", transport.type)
            put("path", transport.path)
            put("host", transport.host)
            put("serviceName", transport.serviceName)
            put("mode", transport.mode)
        })
    }

    companion object {
        // Returns null when the entry has no address.
        fun fromJson(o: JSONObject): ServerConfig? {
            val tlsObj = o.optJSONObject("tls")
            val transportObj = o.optJSONObject("transport")
            val address = o.optString("address", "")
            if (address.isEmpty()) return null
            // Missing keys fall back to read defaults, some of which differ from the
            // constructor's. For example, an entry holding only an address yields type "vless" and
            // port 443, with TLS and transport built from their own no-argument defaults.
            return ServerConfig(
                id = o.optString("id", ""),
                name = o.optString("name", ""),
                type = o.optString("type", "vless"),
                address = address,
                port = o.optInt("port", 443),
                uuid = o.optString("uuid", ""),
                password = o.optString("password", ""),
                method = o.optString("method", ""),
                flow = o.optString("flow", ""),
                spiderX = o.optString("spiderX", ""),
                tls = if (tlsObj == null) TlsSettings(enabled = false) else TlsSettings(
                    enabled = tlsObj.optBoolean("enabled", false),
                    serverName = tlsObj.optString("serverName", ""),
                    fingerprint = tlsObj.optString("fingerprint", "chrome"),
                    allowInsecure = tlsObj.optBoolean("allowInsecure", false),
                    reality = tlsObj.optJSONObject("reality")?.let {
                        RealitySettings(
                            publicKey = it.optString("publicKey", ""),
                            shortId = it.optString("shortId", "")
                        )
                    },
                    alpn = tlsObj.optJSONArray("alpn")?.let { arr ->
                        (0 until arr.length()).map { i -> arr.optString(i) }
                    } ?: emptyList()
                ),
                transport = if (transportObj == null) TransportSettings() else TransportSettings(
                    type = transportObj.optString("type", "tcp"),
                    path = transportObj.optString("path", ""),
                    host = transportObj.optString("host", ""),
                    serviceName = transportObj.optString("serviceName", ""),
                    mode = transportObj.optString("mode", "")
                )
            )
        }
    }
}
