/*
 * Checks RemoteChannels.verify, which accepts a payload only when it carries a valid Ed25519
 * signature.
 */
package app.sollara.core

import java.security.MessageDigest
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Test

class RemoteChannelsTest {
    @Test
    fun verifyRefusesAForeignSignatureAndBrokenEnvelopes() {
        val payload = """{"version":7,"templates":["vless://__KEY__@h.example:443?security=none#A"]}""".toByteArray()
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        // A freshly generated key signs the payload, so the signature is well formed but not made
        // by the key the app checks against.
        engine.initSign(KeyPairGenerator().generateKeyPair().private)
        engine.update(payload)
        val b64 = Base64.getEncoder()
        val signed = JSONObject().put("payload", b64.encodeToString(payload)).put("sig", b64.encodeToString(engine.sign()))
        // The envelope is a JSON object holding payload and sig, both in standard Base64.
        assertNull(RemoteChannels.verify(signed.toString().toByteArray()))
        // Text that is not JSON, a JSON array, an empty object and a payload that is not Base64
        // all give null.
        for (bad in listOf("not json", "[1]", "{}", """{"payload":"%%%","sig":"AA=="}"""))
            assertNull(bad, RemoteChannels.verify(bad.toByteArray()))
    }
}
