/*
 * Turns user-typed logins into a canonical email or "+7…" phone form and checks their shape. It
 * runs the one-time-code sign-in against the hosts in VegaAPI.apiHosts and maps server error codes
 * to Failure values and their string resources. The expected order is requestCode, then verify,
 * which yields a Session. check later re-validates a stored token, and logout notifies the server
 * without reading the reply. Each request tries the hosts in order and stops at the first one that
 * answers.
 */
package app.sollara.core

import androidx.annotation.StringRes
import app.sollara.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

/** Вход через email / телефон + одноразовый код. */
object Account {

    enum class Failure { NO_ACCOUNT, BAD_CODE, EXPIRED, TOO_MANY, NETWORK, SERVER }

    class FailureException(val failure: Failure) : Exception(failure.name)

    data class Session(
        val token: String,
        val key: String,
        val login: String,
        val expireUnix: Long,
    )

    sealed class SessionState {
        data class Valid(val session: Session) : SessionState()
        object Invalid : SessionState()   // токен пуст или сервер ответил 401
        object Unknown : SessionState()   // ни один хост не дал пригодного ответа
    }

    @StringRes
    fun textRes(f: Failure): Int = when (f) {
        Failure.NO_ACCOUNT -> R.string.err_no_account
        Failure.BAD_CODE -> R.string.err_bad_code
        Failure.EXPIRED -> R.string.err_expired_code
        Failure.TOO_MANY -> R.string.err_too_many
        Failure.NETWORK -> R.string.err_network
        Failure.SERVER -> R.string.err_server
    }

    /**
     * Matching ignores case; null, empty or unrecognised codes all become SERVER.
     */
    fun failureFromServer(code: String?): Failure = when ((code ?: "").lowercase()) {
        "no_account" -> Failure.NO_ACCOUNT
        "expired" -> Failure.EXPIRED
        "too_many" -> Failure.TOO_MANY
        "bad_code" -> Failure.BAD_CODE
        else -> Failure.SERVER
    }

    /** +79990000000, 89990000000, 9990000000 → +79990000000; email → lowercase. */
    fun normalize(raw: String): String {
        val s = raw.trim()
        if (s.contains("@")) return s.lowercase()
        // Example: "8 (999) 000-00-00" gives digits 89990000000, which become 79990000000 and then
        // "+79990000000"; input with no digits and no "@" returns "".
        var d = s.filter { it.isDigit() }
        if (d.length == 11 && d.first() == '8') d = "7" + d.substring(1)  // 8XXXXXXXXXX
        if (d.length == 10) d = "7$d"
        return if (d.isEmpty()) "" else "+$d"
    }

    fun looksLikeLogin(raw: String): Boolean {
        val n = normalize(raw)
        // An email needs exactly one "@", a non-empty local part and a dot after the "@". A phone
        // passes at 12 characters or more, so a 9-digit number fails.
        return if (n.contains("@")) n.split("@").let { it.size == 2 && it[0].isNotEmpty() && it[1].contains(".") }
        else n.length >= 12 // + и 11 цифр
    }

    /**
     * Digits are counted anywhere, so "12-34-56" passes; verify keeps only the first six digits.
     */
    fun looksLikeCode(raw: String): Boolean = raw.count { it.isDigit() } == 6

    fun digits(raw: String, limit: Int): String = raw.filter { it.isDigit() }.take(limit)

    private suspend fun post(path: String, body: JSONObject, timeoutMs: Int = 20000): Pair<Int, JSONObject>? =
        withContext(Dispatchers.IO) {
            for (host in VegaAPI.apiHosts) {
                try {
                    // A host whose call throws is skipped, but any status from the first host that
                    // answers is returned, even an error status.
                    val r = Http.postJson("https://$host$path", body.toString(), timeoutMs)
                    // A body that is not JSON becomes an empty object, so callers see missing
                    // fields instead of an exception.
                    val j = try { JSONObject(r.body) } catch (e: Exception) { JSONObject() }
                    return@withContext Pair(r.code, j)
                } catch (e: Exception) {
                    continue
                }
            }
            // null means every host threw, which callers report as NETWORK.
            null
        }

    suspend fun requestCode(login: String): Failure? {
        val res = post("/auth/request", JSONObject().put("login", normalize(login)))
        return when {
            res == null -> Failure.NETWORK
            // Only 200 counts as success. Any other status maps its error field, SERVER without one.
            res.first == 200 -> null
            else -> failureFromServer(res.second.optString("error", null))
        }
    }

    suspend fun verify(login: String, code: String): Result<Session> {
        val loginNorm = normalize(login)
        val res = post("/auth/verify", JSONObject().put("login", loginNorm).put("code", digits(code, 6)))
            ?: return Result.failure(FailureException(Failure.NETWORK))
        val (httpCode, j) = res
        val token = j.optString("token", "")
        val key = j.optString("key", "")
        // A missing login falls back to the normalised input, and a missing expire_ts becomes 0.
        if (httpCode == 200 && token.isNotEmpty() && key.isNotEmpty()) {
            return Result.success(
                Session(token, key, j.optString("login", loginNorm), j.optLong("expire_ts", 0L)),
            )
        }
        // A 200 reply that lacks token or key also ends here, as SERVER when it has no error
        // field.
        return Result.failure(FailureException(failureFromServer(j.optString("error", null))))
    }

    suspend fun logout(token: String) {
        // The reply, including a null from total network failure, is discarded.
        post("/auth/logout", JSONObject().put("token", token), timeoutMs = 8000)
    }

    /** По токену запрашивает актуальную сессию; если ни один хост не ответил — Unknown. */
    suspend fun check(token: String): SessionState = withContext(Dispatchers.IO) {
        if (token.isEmpty()) return@withContext SessionState.Invalid
        val path = "/auth/session?token=" + URLEncoder.encode(token, "UTF-8")
        for (host in VegaAPI.apiHosts) {
            try {
                val r = Http.get("https://$host$path", 12000)
                // A 401 ends the loop at once without asking the remaining hosts.
                if (r.code == 401) return@withContext SessionState.Invalid
                if (r.code == 200) {
                    val j = JSONObject(r.body)
                    val key = j.optString("key").orEmpty()
                    // A 200 without a key, or any status other than 200 or 401, moves on to the
                    // next host.
                    if (key.isEmpty()) continue
                    return@withContext SessionState.Valid(
                        Session(token, key, j.optString("login").orEmpty(), j.optLong("expire_ts")),
                    )
                }
            } catch (e: Exception) {
                continue
            }
        }
        SessionState.Unknown
    }
}
