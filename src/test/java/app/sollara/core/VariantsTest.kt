/*
 * Checks how Variants derives connection variants from a server, applies one, reorders them by a
 * remembered key, and builds an attempt plan across servers. forServer decides which keys exist.
 * ordered and plan arrange them, and afterRefusal reshuffles a plan once a server refuses its main
 * port. The tests compare key lists as plain strings.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class VariantsTest {
    private val reality = TlsSettings(enabled = true, reality = RealitySettings("pbk"))
    /**
     * Each server uses its id as its name and id.node.example as its host, with Reality TLS on
     * port 443 by default.
     */
    private fun srv(id: String, port: Int = 443, tls: TlsSettings = reality, type: String = "tcp", flow: String = "") =
        ServerConfig(id, id, "vless", "$id.node.example", port, flow = flow, tls = tls, transport = TransportSettings(type))
    private fun keys(list: List<Variant>) = list.map { it.key }
    /**
     * Each attempt is rendered as server:variant, so whole plans compare as string lists.
     */
    private fun plan(list: List<Attempt>) = list.map { "${it.server.id}:${it.variant.key}" }

    @Test
    fun forServerOffersOnlyWhatTheLinkCanChange() {
        val ports = listOf(8443, 2053)
        // Without TLS only as-is is offered. ws on 443 adds one variant per alt port.
        assertEquals(listOf("as-is"), keys(Variants.forServer(srv("a", tls = TlsSettings(false)), ports)))
        assertEquals(listOf("as-is", "port-8443", "port-2053"), keys(Variants.forServer(srv("a", type = "ws"), ports)))
        // grpc already on 8443 gets nothing but as-is. Flow and fingerprint variants appear only
        // for tcp and raw, and no port variants appear for a server on 8443.
        assertEquals(listOf("as-is"), keys(Variants.forServer(srv("a", 8443, type = "grpc"), ports)))
        // A vision flow gives no-flow, and the default chrome fingerprint gives fp-firefox. With
        // no flow and firefox set, they flip to flow-vision and fp-chrome.
        assertEquals(listOf("as-is", "no-flow", "fp-firefox", "port-8443", "port-2053"),
            keys(Variants.forServer(srv("a", flow = "xtls-rprx-vision"), ports)))
        val firefox = reality.copy(fingerprint = "firefox")
        assertEquals(listOf("as-is", "flow-vision", "fp-chrome"), keys(Variants.forServer(srv("a", 8443, firefox, ""), ports)))
        assertEquals(listOf("as-is", "flow-vision", "fp-firefox"), keys(Variants.forServer(srv("a", 8443, type = "raw"), ports)))
    }

    @Test
    fun applyOverridesOnlyWhatTheVariantSets() {
        val s = srv("a", flow = "xtls-rprx-vision")
        // A null variant returns the very same server object.
        assertSame(s, Variants.apply(s, null))
        // Fields the variant leaves unset keep the server's values. no-flow changes flow and port
        // but keeps fingerprint chrome, and fp-firefox keeps flow and port 443.
        val noFlow = Variants.apply(s, Variant("no-flow", "", flow = "", port = 2053))
        assertEquals(Triple("", 2053, "chrome"), Triple(noFlow.flow, noFlow.port, noFlow.tls.fingerprint))
        val fp = Variants.apply(s, Variant("fp-firefox", "", fingerprint = "firefox"))
        assertEquals(Triple("xtls-rprx-vision", 443, "firefox"), Triple(fp.flow, fp.port, fp.tls.fingerprint))
    }

    @Test
    fun orderedPutsOnlyAKnownRememberedVariantFirst() {
        val s = srv("a")
        val plain = keys(Variants.forServer(s, listOf(8443)))
        // A remembered key that forServer offers moves to the front, and the rest keep their
        // order. An unknown key such as port-9999, or null, leaves the plain order.
        assertEquals(listOf("fp-firefox", "as-is", "flow-vision", "port-8443"), keys(Variants.ordered(s, "fp-firefox", listOf(8443))))
        assertEquals(plain, keys(Variants.ordered(s, "port-9999", listOf(8443))))
        assertEquals(plain, keys(Variants.ordered(s, null, listOf(8443))))
    }

    @Test
    fun planInterleavesWavesAndSendsBadOnesLast() {
        val a = srv("a", 8443)
        val b = srv("b", tls = TlsSettings(false))
        val c = srv("c", type = "ws")
        // a remembers fp-firefox, but a:fp-firefox and c:as-is are marked bad.
        val p = Variants.plan(listOf(a, b, c), { if (it == "a") "fp-firefox" else null },
            isBad = { id, key -> id == "a" && key == "fp-firefox" || id == "c" && key == "as-is" }, altPorts = listOf(8443))
        // The good attempts come first, taken across servers wave by wave, and the two bad ones
        // end the plan.
        assertEquals(listOf("b:as-is", "a:as-is", "c:port-8443", "a:flow-vision", "a:fp-firefox", "c:as-is"), plan(p))
        // With preferPorts, c's port-8443 comes ahead of its as-is. The waves are then c:port-8443
        // and a:as-is, then c:as-is and a:flow-vision, then a:fp-firefox.
        val ports = Variants.plan(listOf(c, a), { null }, altPorts = listOf(8443), preferPorts = true)
        assertEquals(listOf("c:port-8443", "a:as-is", "c:as-is", "a:flow-vision", "a:fp-firefox"), plan(ports))
        assertEquals(emptyList<Attempt>(), Variants.plan(emptyList(), { null }))
    }

    @Test
    fun afterRefusalBringsOnlyThatServersPortsForward() {
        val a = srv("a")
        val b = srv("b")
        // drop(1) removes a:as-is as if it had been refused. The plain plan pairs a and b wave by
        // wave, with ports last.
        val rest = Variants.plan(listOf(a, b), { null }, altPorts = listOf(8443, 2053)).drop(1)
        // Only a's port attempts move to the front, in their own order, and everything else keeps
        // its place.
        assertEquals(listOf("a:port-8443", "a:port-2053", "b:as-is", "a:flow-vision", "b:flow-vision",
            "a:fp-firefox", "b:fp-firefox", "b:port-8443", "b:port-2053"), plan(Variants.afterRefusal(rest, "a")))
        val noPorts = rest.filter { it.variant.port == null }
        // When the refused server has no port attempts, the same list instance comes back.
        assertSame(noPorts, Variants.afterRefusal(noPorts, "a"))
    }
}
