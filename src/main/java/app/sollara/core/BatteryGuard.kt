package app.sollara.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

// Просьба работать без ограничений батареи, чтобы служба туннеля не засыпала с экраном.
object BatteryGuard {

    private const val KEY_ASKED = "battery_asked_at"
    /**
     * 72 h is 259 200 000 ms.
     */
    private const val REPEAT_MS = 72L * 3600 * 1000     // переспрашивать не чаще чем раз в 72 ч

    /** Уже одобрено — показывать нечего. */
    fun isFree(ctx: Context): Boolean = try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (_: Exception) { true }                 // не удалось спросить — не беспокоим

    /** Спрашивать ли сейчас: ещё не одобрено и с прошлой просьбы прошло достаточно. */
    fun shouldAsk(ctx: Context): Boolean {
        if (isFree(ctx)) return false
        // A missing or unparsable timestamp counts as 0, so the first check asks at once unless
        // the app is already exempt.
        val last = PrefsStorage(ctx).string(KEY_ASKED)?.toLongOrNull() ?: 0L
        return System.currentTimeMillis() - last > REPEAT_MS
    }

    /** Записать, что просили, и открыть системное окно согласия. */
    fun ask(ctx: Context): Boolean {
        // The time is saved before anything opens, so even when both screens fail, the next
        // request waits 72 hours.
        PrefsStorage(ctx).set(KEY_ASKED, System.currentTimeMillis().toString())
        val intent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}")
        )
        return try {
            // NEW_TASK lets this start from a context that is not an Activity, such as a service
            // or the application context.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Diag.shared.i("батарея: попросил работу без ограничений")
            true
        } catch (_: Exception) {
            // Прямое окно недоступно — откроем общий список настроек.
            try {
                // This general list does not point at this app, so the user has to find it there.
                ctx.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Diag.shared.w("батарея: окно-просьба недоступно, открыл список настроек")
                true
            } catch (e: Exception) {
                Diag.shared.w("батарея: не открылось ни окно, ни настройки: ${e.message}")
                // false only when neither screen could be started.
                false
            }
        }
    }
}
