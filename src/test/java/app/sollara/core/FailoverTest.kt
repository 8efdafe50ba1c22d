/*
 * Checks Failover: inCohort places an id in a stable bucket, and pickBackup chooses a replacement
 * for a failing server.
 */
package app.sollara.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FailoverTest {
    @Test
    fun cohortIsAStableBucketOfTheId() {
        // "install-0001" hashes to bucket 13 (44 if the hash were not reduced on every step).
        assertFalse(Failover.inCohort("install-0001", 13))
        // With bucket 13, a threshold of 13 leaves the id out and 14 takes it in. An empty id is
        // out even at 50.
        assertTrue(Failover.inCohort("install-0001", 14))
        assertFalse(Failover.inCohort("", 50))
    }

    @Test
    fun backupSkipsUnfitServersAndPrefersTheSameTransport() {
        val x = TransportSettings("xhttp")
        fun srv(id: String, addr: String = "$id.node.example", type: String = "vless", t: TransportSettings = x, name: String = id) =
            ServerConfig(id, name, type, addr, 443, transport = t)
        val main = srv("m")
        // The unfit candidates are the same id, another id on the main server's address, a vmess
        // server and a name ending in the reserve suffix.
        val unfit = listOf(srv("m", "other.node.example"), srv("dup", "m.node.example"), srv("vm", type = "vmess"),
            srv("r", name = "nl-RU-WL"))
        val tcp = srv("t", t = TransportSettings())
        // When both remain, the xhttp server wins over the tcp one because it matches the main
        // server's transport. Without it the tcp server is taken, and with neither the result is
        // null.
        assertEquals("x", Failover.pickBackup(main, unfit + tcp + srv("x"), listOf("RU-WL"))?.id)
        assertEquals("t", Failover.pickBackup(main, unfit + tcp, listOf("RU-WL"))?.id)
        assertNull(Failover.pickBackup(main, unfit, listOf("RU-WL")))
    }
}
