/*
 * Checks the JSON that XrayConfig.build produces by parsing it back with org.json and comparing
 * whole blocks as text. The helpers build a server with every credential set, and pass remote
 * settings with TCP keep-alive off, so sockopt appears only where a test asks for it. The tests
 * cover the stream security and transport blocks, sockopt and the fragment outbound, routing and
 * DNS with and without TUN, and failover to a reserve outbound.
 */
package app.sollara.core

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class XrayConfigTest {
    /**
     * With both keep-alive values at 0, the default builds write no sockopt.
     */
    private val noKeepAlive = RemoteSettings(tcpKeepAliveIdleSec = 0, tcpKeepAliveIntervalSec = 0)
    private fun vless(addr: String = "a.node.example", tls: TlsSettings = TlsSettings(false), t: TransportSettings = TransportSettings(),
                      type: String = "vless", spiderX: String = "", flow: String = "") =
        ServerConfig("a", "A", type, addr, 443, uuid = "u", password = "pw", method = "aes", flow = flow, spiderX = spiderX, tls = tls, transport = t)
    /**
     * Builds with TUN on and a fixed error log path, so only the arguments a test changes differ.
     */
    private fun build(s: ServerConfig, v: Variant? = null, remote: RemoteSettings = noKeepAlive, withTun: Boolean = true,
                      backup: ServerConfig? = null, split: SplitTunnelSettings = SplitTunnelSettings()) =
        JSONObject(XrayConfig.build(s, v, split, remote = remote, withTun = withTun, errorLog = "/e.log", backup = backup))
    private fun JSONObject.out(i: Int = 0) = getJSONArray("outbounds").getJSONObject(i)
    private fun JSONObject.stream() = out().getJSONObject("streamSettings")
    // org.json escapes every "/" as \/.
    private fun Any.plain() = toString().replace("\\/", "/")
    /**
     * The tags of the outbounds, in order. Their order is part of what the tests check.
     */
    private fun JSONObject.tags() = getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }

    @Test
    fun realityTakesTheVariantAndWritesOnlyGivenFields() {
        val reality = TlsSettings(true, reality = RealitySettings("pbk", "sid"))
        // The variant clears the vision flow and switches the fingerprint to firefox.
        val c = build(vless(tls = reality, spiderX = "/x", flow = "xtls-rprx-vision"), Variant("fp", "", flow = "", fingerprint = "firefox"))
        val st = c.stream()
        // The default transport is written as raw.
        assertEquals("raw", st.getString("network"))
        assertEquals("reality", st.getString("security"))
        assertEquals("{\"show\":false,\"fingerprint\":\"firefox\",\"serverName\":\"\",\"publicKey\":\"pbk\",\"shortId\":\"sid\",\"spiderX\":\"/x\"}",
            st.getJSONObject("realitySettings").plain())
        // The empty flow from the variant leaves the user with no flow key at all.
        assertFalse(c.out().getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).has("flow"))
        assertFalse(st.has("sockopt"))
        // An empty spiderX is left out of realitySettings.
        assertFalse(build(vless(tls = reality)).stream().getJSONObject("realitySettings").has("spiderX"))
    }

    @Test
    fun tlsAndTransportsGetTheirOwnBlocks() {
        val ws = build(vless(type = "trojan", tls = TlsSettings(true, allowInsecure = true, alpn = listOf("h2")),
            t = TransportSettings("ws", host = "cdn.example"))).stream()
        assertEquals("tls", ws.getString("security"))
        // serverName defaults to the server address and fingerprint to chrome. allowInsecure and
        // alpn are written when set.
        assertEquals("{\"serverName\":\"a.node.example\",\"allowInsecure\":true,\"fingerprint\":\"chrome\",\"alpn\":[\"h2\"]}",
            ws.getJSONObject("tlsSettings").plain())
        // The ws path defaults to / and the host is copied through.
        assertEquals("{\"path\":\"/\",\"host\":\"cdn.example\"}", ws.getJSONObject("wsSettings").plain())

        val ss = build(vless(type = "shadowsocks", t = TransportSettings("grpc", serviceName = "svc")))
        assertEquals("none", ss.stream().getString("security"))
        assertEquals("svc", ss.stream().getJSONObject("grpcSettings").getString("serviceName"))
        // Shadowsocks gets uot set to true in its server entry.
        assertTrue(ss.out().getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getBoolean("uot"))

        val xh = TransportSettings("xhttp", path = "/p")
        val rich = build(vless(t = xh), Variant("n", "", network = "h2"),
            noKeepAlive.copy(xmux = mapOf("maxConcurrency" to "4", "cMaxReuseTimes" to "8-16"))).stream()
        assertEquals("h2", rich.getString("network"))
        assertEquals("{\"path\":\"/p\",\"mode\":\"auto\",\"xPaddingBytes\":\"100-1000\",\"xmux\":" +
            "{\"hKeepAlivePeriod\":20,\"cMaxReuseTimes\":\"8-16\",\"maxConcurrency\":4}}", rich.getJSONObject("xhttpSettings").plain())
        // An empty padding and a zero h2 keep-alive drop xPaddingBytes and the whole xmux block.
        val plain = build(vless(t = xh), remote = noKeepAlive.copy(xPadding = "", h2KeepAliveSec = 0)).stream()
        assertEquals("{\"path\":\"/p\",\"mode\":\"auto\"}", plain.getJSONObject("xhttpSettings").plain())
    }

    @Test
    fun sockoptCarriesKeepAliveAndFragmentGetsItsOwnOutbound() {
        val keep = build(vless(), remote = RemoteSettings.builtin)
        // The builtin remote settings give keep-alive idle 30 and interval 15 seconds, and there
        // are no extra outbounds.
        assertEquals("{\"tcpKeepAliveIdle\":30,\"tcpKeepAliveInterval\":15}", keep.stream().getJSONObject("sockopt").plain())
        assertEquals(listOf("proxy", "direct", "block"), keep.tags())
        // With fragmentPackets set, sockopt only points the dialer at a fragment outbound placed
        // second, with length 100-200 and interval 10-20.
        val frag = build(vless(), remote = noKeepAlive.copy(fragmentPackets = "tlshello"))
        assertEquals("{\"dialerProxy\":\"fragment\"}", frag.stream().getJSONObject("sockopt").plain())
        assertEquals(listOf("proxy", "fragment", "direct", "block"), frag.tags())
        assertEquals("{\"packets\":\"tlshello\",\"length\":\"100-200\",\"interval\":\"10-20\"}",
            frag.out(1).getJSONObject("settings").getJSONObject("fragment").plain())
    }

    @Test
    fun splitRulesAndRuDnsOnlyWithTun() {
        val split = SplitTunnelSettings(proxy = listOf("p.example"))
        val tun = build(vless(), split = split)
        // Both sides go through JSONArray so the comparison sees the same encoding.
        assertEquals(JSONArray(JsonValue.Arr(SplitTunnel.buildRules("a.node.example", split, noKeepAlive)).encode()).plain(),
            tun.getJSONObject("routing").getJSONArray("rules").plain())
        // The DNS list holds two servers plus every dnsOther entry.
        assertEquals(2 + noKeepAlive.dnsOther.size, tun.getJSONObject("dns").getJSONArray("servers").length())
        assertEquals("warning", tun.getJSONObject("log").getString("loglevel"))
        assertEquals("/e.log", tun.getJSONObject("log").getString("error"))

        // Without TUN no routing rules are written. plainDns gives exactly two TCP servers,
        // verbose raises the log level to info, and an empty errorLog leaves out the error key.
        val bare = JSONObject(XrayConfig.build(vless(), splitTunnel = split, withTun = false, verbose = true, plainDns = true, errorLog = ""))
        assertEquals(0, bare.getJSONObject("routing").getJSONArray("rules").length())
        assertEquals("[\"tcp://1.1.1.1\",\"tcp://1.0.0.1\"]", bare.getJSONObject("dns").getJSONArray("servers").plain())
        assertEquals("{\"loglevel\":\"info\",\"access\":\"none\"}", bare.getJSONObject("log").plain())
    }

    @Test
    fun failoverBalancesToAReserveOnItsOwnAddress() {
        val reserve = vless("b.node.example", type = "trojan")
        // The reserve sits on a different host and uses trojan.
        val c = build(vless(), backup = reserve, split = SplitTunnelSettings(proxy = listOf("p.example")))
        assertEquals(listOf("proxy", "reserve", "direct", "block"), c.tags())
        // The observatory probes only the proxy outbound every 15 s. The balancer falls back to
        // reserve.
        assertEquals("{\"subjectSelector\":[\"proxy\"],\"probeUrl\":\"https://www.gstatic.com/generate_204\",\"probeInterval\":\"15s\"," +
            "\"enableConcurrency\":true}", c.getJSONObject("observatory").plain())
        val routing = c.getJSONObject("routing")
        assertEquals("{\"tag\":\"main-or-reserve\",\"selector\":[\"proxy\"],\"fallbackTag\":\"reserve\",\"strategy\":{\"type\":\"random\"}}",
            routing.getJSONArray("balancers").getJSONObject(0).plain())
        val rules = routing.getJSONArray("rules")
        // The first rule sends the reserve's own domain direct. The split-tunnel proxy domain and
        // the final catch-all go to the balancer, not to a single outbound.
        assertEquals("{\"type\":\"field\",\"domain\":[\"domain:b.node.example\"],\"outboundTag\":\"direct\"}", rules.getJSONObject(0).plain())
        assertEquals("{\"type\":\"field\",\"domain\":[\"domain:p.example\"],\"balancerTag\":\"main-or-reserve\"}", rules.getJSONObject(1).plain())
        assertEquals("{\"type\":\"field\",\"network\":\"tcp,udp\",\"balancerTag\":\"main-or-reserve\"}",
            rules.getJSONObject(rules.length() - 1).plain())
        // No failover is set up for a reserve on the same address, a vmess reserve, or a build
        // without TUN.
        for (none in listOf(build(vless(), backup = vless()), build(vless(), backup = reserve.copy(type = "vmess")),
                build(vless(), backup = reserve, withTun = false)))
            assertFalse(none.has("observatory") || none.getJSONObject("routing").has("balancers"))
    }

    @Test
    fun failoverRulesSendAnIpReserveDirectAndKeepOtherRules() {
        val other = JsonValue.Obj(listOf("outboundTag" to JsonValue.Str("direct")))
        // An IP reserve gets a /32 ip rule to direct, placed ahead of the existing rules.
        val rules = XrayConfig.failoverRules(listOf(other), "9.9.9.9")
        assertEquals("{\"type\":\"field\",\"ip\":[\"9.9.9.9/32\"],\"outboundTag\":\"direct\"}", rules[0].encode())
        assertEquals(other, rules[1])
        assertEquals(2, XrayConfig.failoverRules(listOf(other), "").size)
    }
}
