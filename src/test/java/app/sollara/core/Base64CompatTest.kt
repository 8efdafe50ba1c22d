/*
 * Checks Base64Compat's lenient decoding: padding and whitespace are optional, both alphabets
 * decode, and malformed input gives null.
 */
package app.sollara.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Base64CompatTest {
    @Test
    fun decodesLooselyButRefusesWhatIsNotBase64() {
        for (s in listOf("aGk", "aGk=", " aG\nk= ")) assertEquals(s, "hi", Base64Compat.decodeToString(s))
        // The URL-safe and the standard alphabet give the same bytes, -5 and -1.
        assertArrayEquals(byteArrayOf(-5, -1), Base64Compat.decode("-_8"))
        assertArrayEquals(byteArrayOf(-5, -1), Base64Compat.decode("+/8="))
        // Blank input, five significant characters, padding in the middle and a foreign character
        // all give null.
        for (s in listOf("", " \n", "aGkxa", "aG=k", "aG*k")) assertNull(s, Base64Compat.decode(s))
    }
}
