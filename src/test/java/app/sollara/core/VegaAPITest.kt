/*
 * Checks VegaAPI's string helpers: key extraction and checking, the helpers that add one URL
 * parameter each, and spreading a URL over the API hosts. The parameter test changes the default
 * time zone and the shared deviceId, and restores both in finally, so other tests see them
 * unchanged.
 */
package app.sollara.core

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VegaAPITest {
    @Test
    fun normalizeKeyCutsTheServiceUrlsAndWhatFollowsTheKey() {
        // Spaces are trimmed and the service URL up to key= is cut off. Anything after & is
        // dropped and the key is lowercased. Host matching ignores case and allows a port.
        assertEquals("ab-cd", VegaAPI.normalizeKey(" https://edge.service.example/sub?key=AB-cd&x=1 "))
        assertEquals("k1", VegaAPI.normalizeKey("HTTPS://API.SERVICE.EXAMPLE:8443/sub?key=K1#frag"))
        // A bare key is cut at the first slash.
        assertEquals("k2", VegaAPI.normalizeKey("K2/more"))
    }

    @Test
    fun looksLikeKeyOnlyForOneCanonicalUuid() {
        // Only a trimmed 8-4-4-4-12 hex pattern passes. Short groups, leading text and an empty
        // string are all rejected.
        assertTrue(VegaAPI.looksLikeKey(" 5b1f2d6e-8c1a-4e2b-9f3d-1a2b3c4d5e6f\n"))
        for (bad in listOf("1-1-1-1-1", "key 5b1f2d6e-8c1a-4e2b-9f3d-1a2b3c4d5e6f", ""))
            assertFalse(bad, VegaAPI.looksLikeKey(bad))
    }

    @Test
    fun withHelpersAddOneCleanParameterWithTheRightSeparator() {
        val zone = TimeZone.getDefault()
        val dev = VegaAPI.deviceId
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
            // The slashes in the zone name are percent-encoded. A URL that already has tz is left
            // as it is.
            assertEquals("u?tz=America%2FArgentina%2FBuenos_Aires", VegaAPI.withTimeZone("u"))
            assertEquals("u?tz=x", VegaAPI.withTimeZone("u?tz=x"))
            // Everything outside lowercase letters and digits is dropped, so the dash and Ж go.
            // The rest is cut to 40 characters: ab plus 38 ones.
            VegaAPI.deviceId = "ab-Ж" + "1".repeat(45)
            assertEquals("u?a=1&dev=ab" + "1".repeat(38), VegaAPI.withDevice("u?a=1"))
            assertEquals("u?dev=x", VegaAPI.withDevice("u?dev=x"))
            // A device id that cleans to nothing adds no parameter.
            VegaAPI.deviceId = "-"
            assertEquals("u", VegaAPI.withDevice("u"))
            // The country is trimmed and uppercased and joined with & after an existing query. An
            // existing country wins, and anything but two ASCII letters adds nothing.
            assertEquals("u?a=1&country=DE", VegaAPI.withCountry("u?a=1", " de "))
            assertEquals("u?country=NL", VegaAPI.withCountry("u?country=NL", "DE"))
            for (c in listOf("", "DEU", "D1", "ÄB")) assertEquals(c, "u", VegaAPI.withCountry("u", c))
        } finally {
            TimeZone.setDefault(zone)
            VegaAPI.deviceId = dev
        }
    }

    @Test
    fun onEveryHostSpreadsOnlyApiHostUrls() {
        // Credentials and port are dropped, while path, query and fragment are copied onto every
        // API host.
        assertEquals(VegaAPI.apiHosts.map { "https://$it/sub?key=k#f" },
            VegaAPI.onEveryHost("https://u:p@kz.service.example:8443/sub?key=k#f"))
        // A URL on another host, or one that doesn't parse, comes back alone.
        for (u in listOf("https://other.example/sub", "::not a url")) assertEquals(listOf(u), VegaAPI.onEveryHost(u))
    }
}
