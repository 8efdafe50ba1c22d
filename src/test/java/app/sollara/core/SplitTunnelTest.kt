/*
 * Checks SplitTunnel, which turns the user's lists and the remote settings into routing rules.
 * Entries are sorted into addresses and domains and normalized. Extra rules from the settings pass
 * only a fixed grammar. buildRules lays the rules out in a fixed order and ends with a block on
 * all IPv6.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SplitTunnelTest {
    /**
     * Strips the constant type:field wrapper and the quotes, so each rule reads as a short list of
     * keys.
     */
    private fun show(rules: List<JsonValue>) =
        rules.map { it.encode().removePrefix("{\"type\":\"field\",").removeSuffix("}").replace("\"", "") }
    /**
     * The fixed direct rule for the app's service domains, present in every result below.
     */
    private val api = "domain:[domain:cdn.service.example,domain:kz.service.example,domain:edge.service.example," +
        "domain:api.service.example,domain:service-site.example],outboundTag:direct"

    @Test
    fun entriesAreTakenApartIntoAddressesAndDomains() {
        // GeoIP prefixes and IPv4 and IPv6 ranges count as addresses. A word of hex letters and an
        // incomplete dotted quad do not.
        for (ip in listOf("GeoIP:ru", "10.0.0.0/8", "fe80::/10")) assertTrue(ip, SplitTunnel.looksLikeIp(ip))
        for (d in listOf("cafe", "1.2.3")) assertFalse(d, SplitTunnel.looksLikeIp(d))
        assertEquals("1.2.3.4/32", SplitTunnel.normalizeIp("1.2.3.4"))
        assertEquals("10.0.0.0/8", SplitTunnel.normalizeIp("10.0.0.0/8"))
        // A *. wildcard becomes domain:, and an existing full: prefix stays as it is.
        assertEquals("domain:ex.org", SplitTunnel.normalizeDomain(" *.ex.org "))
        assertEquals("full:a.b", SplitTunnel.normalizeDomain("full:a.b"))
        // Entries split on commas, semicolons and whitespace, and blanks vanish.
        assertEquals(listOf("a.com", "b.com", "c.com", "d.com"), SplitTunnel.parseList(listOf("a.com, b.com;c.com\n d.com\t", "")))
    }

    @Test
    fun extraRuleAcceptsOnlyTheWhitelistGrammar() {
        // A rule passes only with a known action and at least one usable field. allow is not an
        // action, a bare action has no fields, and fields that are unknown, empty or without a
        // value do not count.
        assertNull(SplitTunnel.extraRule("allow;domain=a.com"))
        assertNull(SplitTunnel.extraRule("direct"))
        assertNull(SplitTunnel.extraRule("direct;foo=bar;domain=, ,;ip"))
        // Values are trimmed, and the quoted ip and the empty network are dropped.
        assertEquals("{\"type\":\"field\",\"domain\":[\"a.com\",\"b.com\"],\"port\":\"443\",\"outboundTag\":\"block\"}",
            SplitTunnel.extraRule("block; domain=a.com, b.com ;port=443;ip=\"x\";network=")!!.encode())
    }

    @Test
    fun buildRulesPutsUserProxyFirstAndIpv6BlockLast() {
        // The bogus extra rule is skipped, while the valid one keeps its place after the remote
        // direct services.
        val remote = RemoteSettings(ruZones = listOf("domain:ru"), ruServices = listOf("domain:vk.com"),
            directServices = listOf("domain:cam.example"), ruIps = listOf("5.0.0.0/8"),
            extraRules = listOf("direct;network=udp;port=500", "bogus"))
        val user = SplitTunnelSettings(direct = listOf("d.example, 9.9.9.9"), proxy = listOf("p.example 8.8.8.8"))
        assertEquals(listOf("domain:[domain:p.example],outboundTag:proxy", "ip:[8.8.8.8/32],outboundTag:proxy",
            "ip:[geoip:private],outboundTag:direct", "ip:[77.88.8.8/32],outboundTag:direct",
            "domain:[geosite:private],outboundTag:direct", "ip:[1.2.3.4/32],outboundTag:direct", api,
            "domain:[domain:cam.example],outboundTag:direct", "network:udp,port:500,outboundTag:direct",
            "domain:[domain:d.example],outboundTag:direct", "ip:[9.9.9.9/32],outboundTag:direct",
            "domain:[domain:ru],outboundTag:direct", "domain:[domain:vk.com],outboundTag:direct",
            "domain:[geosite:category-ru],outboundTag:direct", "ip:[5.0.0.0/8],outboundTag:direct",
            "ip:[::/0],outboundTag:block"), show(SplitTunnel.buildRules("1.2.3.4", user, remote)))

        // A bare setup: no direct services, no extra rules and a dnsDirect that is not an address.
        val bare = RemoteSettings(dnsDirect = "dns.example", directServices = emptyList(), extraRules = emptyList())
        // A server given by name becomes a domain rule, and with ruDirect off the ru lists are
        // left out.
        assertEquals(listOf("ip:[geoip:private],outboundTag:direct", "domain:[geosite:private],outboundTag:direct",
            "domain:[domain:srv.example],outboundTag:direct", api, "domain:[domain:d.example],outboundTag:direct",
            "ip:[::/0],outboundTag:block"),
            show(SplitTunnel.buildRules("srv.example", SplitTunnelSettings(ruDirect = false, direct = listOf("d.example")), bare)))
        // With split tunneling disabled, the user's proxy entries stay but the direct ones are
        // left out, and an empty server adds no rule.
        assertEquals(listOf("domain:[domain:p.example],outboundTag:proxy", "ip:[geoip:private],outboundTag:direct",
            "domain:[geosite:private],outboundTag:direct", api, "ip:[::/0],outboundTag:block"),
            show(SplitTunnel.buildRules("", SplitTunnelSettings(enabled = false, direct = listOf("d.example"),
                proxy = listOf("p.example")), bare)))
    }
}
