package app.sollara.tunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

import app.sollara.core.Diag
import app.sollara.core.Store

/**
 * Поднимает туннель после загрузки или обновления приложения, если человек
 * оставил VPN включённым, есть действующий ключ, список серверов и выданное
 * разрешение на VPN.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in SUPPORTED) return

        // Opening the store may fail this early after boot, so skip quietly instead of crashing
        // the receiver.
        val store = try {
            Store.of(context)
        } catch (_: Exception) {
            Diag.shared.i("загрузка: настройки ещё недоступны ($action)")
            return
        }
        if (!store.wantsOn()) {
            Diag.shared.i("загрузка: VPN был выключен человеком — не поднимаю")
            return
        }
        // A rejected key counts as missing, so the tunnel isn't brought up with it.
        if (store.accessKey().isNullOrEmpty() || store.keyRejected()) {
            Diag.shared.i("загрузка: нет действующего ключа — не поднимаю")
            return
        }
        if (store.servers().isEmpty()) {
            Diag.shared.i("загрузка: список серверов пуст — не поднимаю")
            return
        }

        // prepare() может бросить исключение — тогда считаем, что разрешения нет.
        val granted = try {
            // A null result means consent is already granted. A non-null Intent means the consent
            // dialog still has to be shown.
            VpnService.prepare(context) == null
        } catch (e: Exception) {
            Diag.shared.w("загрузка: не смог спросить разрешение на VPN: ${e.javaClass.simpleName}")
            false
        }
        if (!granted) {
            // В фоне согласие взять нельзя — нужно, чтобы человек сам открыл приложение.
            Diag.shared.i("загрузка: разрешение на VPN не выдано — жду, пока человек откроет приложение")
            return
        }

        Diag.shared.i("загрузка ($action): поднимаю туннель — человек оставил VPN включённым")
        // The system may refuse to start a service from the background. The error is only logged,
        // never rethrown.
        try {
            SollaRaService.start(context)
        } catch (e: Exception) {
            Diag.shared.e("загрузка: система не дала запустить службу: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        private val SUPPORTED = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            // Некоторые OEM шлют один из этих вместо настоящего "загрузка завершена".
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
