package app.sollara.core

import android.content.Context
import app.sollara.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.max

/** Срок действия ключа. expireUnix — в секундах (0 и меньше = срок неизвестен). */
object Expiry {

    /** Состояние срока ключа. */
    sealed class State {
        object Unknown : State()
        object Expired : State()
        data class DaysLeft(val days: Int) : State()
        data class Until(val date: String) : State()
    }

    /** До скольки дней включительно срок показывается в днях, дальше — датой. */
    private const val DAYS_WINDOW = 14

    fun state(expireUnix: Long, now: Date = Date()): State {
        if (expireUnix <= 0) return State.Unknown
        // expireUnix is in seconds, and epoch millis are needed here. An expiry equal to now
        // counts as expired.
        val expiry = Date(expireUnix * 1000)
        if (!expiry.after(now)) return State.Expired

        // Дни — календарные (от начала суток), включая текущий, минимум 1.
        val today = startOfDay(now)
        // The difference is in whole local days, plus one for today. Example: now 10.03 23:00 and
        // expiry 11.03 01:00 give 1 + 1 = 2. An expiry later today gives 0 + 1 = 1.
        val daysLeft = max(1, ((startOfDay(expiry).time - today.time) / 86_400_000).toInt() + 1)
        return if (daysLeft <= DAYS_WINDOW) State.DaysLeft(daysLeft) else State.Until(formatDate(expiry))
    }

    /**
     * Calendar.getInstance() uses the default time zone, so day boundaries follow the device
     * clock.
     */
    private fun startOfDay(d: Date): Date =
        Calendar.getInstance().apply {
            time = d
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time

    fun formatDate(d: Date): String = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(d)

    /** «Остался/Осталось N день/дня/дней» с согласованием под число. */
    fun daysLeftText(days: Int): String = "${verbForm(days)} $days ${dayWord(days)}"

    /** день/дня/дней по числу: 11–14 — всегда «дней», дальше — по последней цифре. */
    fun dayWord(n: Int): String {
        // 111 and 212 give «дней» and 21 gives «день». Negative n leaves negative remainders,
        // which fall through to «дней».
        val mod100 = n % 100
        return if (mod100 in 11..14) "дней" else
            when (n % 10) { 1 -> "день"; 2, 3, 4 -> "дня"; else -> "дней" }
    }

    /** «Остался» при «день», иначе «Осталось». */
    private fun verbForm(n: Int): String = if (dayWord(n) == "день") "Остался" else "Осталось"

    /** Текст срока из ресурсов приложения. null = нечего показать. */
    fun cardText(ctx: Context, expireUnix: Long, now: Date = Date()): String? =
        when (val s = state(expireUnix, now)) {
            is State.Unknown -> null
            is State.Expired -> ctx.getString(R.string.expiry_expired)
            is State.DaysLeft -> ctx.resources.getQuantityString(R.plurals.days_left, s.days, s.days)
            is State.Until -> ctx.getString(R.string.expiry_until, s.date)
        }

    /** Текст срока без Context. null = нечего показать. */
    fun cardText(expireUnix: Long, now: Date = Date()): String? =
        state(expireUnix, now).let {
            // This mirrors the Context version, with fixed Russian text in place of resources.
            when (it) {
                is State.Unknown -> null
                is State.Expired -> "Срок действия ключа истёк"
                is State.DaysLeft -> daysLeftText(it.days)
                is State.Until -> "до ${it.date}"
            }
        }

    /**
     * Unknown (expireUnix <= 0) is not expired, so a key with no known term keeps working.
     */
    fun isExpired(expireUnix: Long, now: Date = Date()): Boolean =
        state(expireUnix, now) is State.Expired
}
