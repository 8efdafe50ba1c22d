/*
 * Checks Account's login helpers: normalize folds phone forms into one and lowercases emails,
 * looksLikeLogin accepts full phones or emails with a dotted domain, and failureFromServer maps
 * server codes to Failure values.
 */
package app.sollara.core

import app.sollara.core.Account.Failure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest {
    @Test
    fun normalizeFoldsPhoneFormsAndLowercasesEmail() {
        // Three spellings of one number, with a leading 8, with +7 and with no prefix, must all
        // end as +79990000000.
        for (raw in listOf("+7 (999) 000-00-00", "89990000000", "999 000 00 00"))
            assertEquals(raw, "+79990000000", Account.normalize(raw))
        // A number that starts with 1 keeps that digit as its own prefix: 1 234 567 8901 becomes
        // +12345678901.
        assertEquals("+12345678901", Account.normalize("1 234 567 8901"))
        assertEquals("a.b@mail.example", Account.normalize("  A.B@Mail.Example "))
        assertEquals("", Account.normalize("no digits"))
    }

    @Test
    fun looksLikeLoginWantsAFullPhoneOrADottedEmail() {
        for (ok in listOf("9990000000", "+1 234 567 8901", "a@b.example")) assertTrue(ok, Account.looksLikeLogin(ok))
        // Nine digits are one short of a full phone. The email cases lack a local part or a dot in
        // the domain, or have two @.
        for (bad in listOf("999000000", "@b.example", "a@localhost", "a@b@c.example", ""))
            assertFalse(bad, Account.looksLikeLogin(bad))
    }

    @Test
    fun failureFromServerIgnoresCaseAndFallsBackToServer() {
        // Matching ignores case, and both an unknown code and null fall back to SERVER.
        val want = mapOf("NO_ACCOUNT" to Failure.NO_ACCOUNT, "bad_code" to Failure.BAD_CODE, "Expired" to Failure.EXPIRED,
            "too_many" to Failure.TOO_MANY, "teapot" to Failure.SERVER, null to Failure.SERVER)
        want.forEach { (code, f) -> assertEquals("$code", f, Account.failureFromServer(code)) }
    }
}
