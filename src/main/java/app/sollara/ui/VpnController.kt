package app.sollara.ui

import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.sollara.R
import app.sollara.core.Diag
import app.sollara.core.Store
import app.sollara.tunnel.TunnelState
import app.sollara.tunnel.TunnelStatus
import app.sollara.tunnel.SollaRaService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel — мост между экраном и VpnService. Запрос разрешения на VPN
 * (диалог системы) отдаётся наружу через [permissionRequest], результат
 * возвращается в [permissionResult].
 */
class VpnController(private val app: Application) : AndroidViewModel(app) {

    val status: StateFlow<TunnelStatus> = TunnelState.status

    /** Понятная причина последней ошибки — НЕ автоисчезающая: ошибки из
     *  TunnelState.lastError копятся сюда, а стирается текст только новым подключением. */
    val errorText = MutableStateFlow<String?>(null)

    val permissionRequest = MutableStateFlow<Intent?>(null)

    /** Проверка «поднялся ли туннель за 8 с»; отменяется отключением. */
    private var startCheck: Job? = null

    init {
        viewModelScope.launch {
            // Only non-null errors are copied, so clearing lastError never wipes a message already
            // shown.
            TunnelState.lastError.collect { e -> if (e != null) errorText.value = e }
        }
    }

    val isBusy: Boolean get() = status.value.state == "connecting"
    val isConnected: Boolean get() = status.value.state == "connected"
    /** Для круглой кнопки: «луна» включена, пока подключены. */
    val moonOn: Boolean get() = isConnected

    val statusTitle: String
        get() = when (status.value.state) {
            "connected" -> app.getString(R.string.status_connected)
            "connecting" -> if (status.value.text == app.getString(R.string.status_backup)) status.value.text else app.getString(R.string.status_connecting)
            else -> app.getString(R.string.status_disconnected)
        }

    val statusHint: String
        get() = when (status.value.state) {
            "connected" -> app.getString(R.string.hint_protected)
            "connecting" -> app.getString(R.string.hint_moment)
            else -> app.getString(R.string.hint_tap_moon)
        }

    fun connect() {
        errorText.value = null
        // Resetting the shared error lets a repeat of the same message reach errorText again,
        // because a StateFlow does not re-emit a value equal to its current one.
        TunnelState.lastError.value = null
        if (Store.of(app).servers().isEmpty()) {
            errorText.value = app.getString(R.string.e_no_servers); return
        }
        val prepare = try {
            VpnService.prepare(app)
        } catch (e: Exception) {
            errorText.value = app.getString(R.string.e_vpn_create, e.message ?: "?"); return
        }
        if (prepare != null) {
            // A non-null Intent means the user has not yet consented; the screen must launch it
            // and pass the outcome to permissionResult().
            permissionRequest.value = prepare; return
        }
        SollaRaService.start(app)
        Diag.shared.i("приложение: попросило систему поднять туннель")
        // Через 8 с проверяем, поднялся ли туннель: если он всё ещё disconnected,
        // а причины ошибки никто не сообщил, показываем её сами.
        startCheck = viewModelScope.launch {
            delay(8000)
            // A tunnel still "connecting" after 8 s is left alone; only "disconnected" with no
            // reported reason gets the generic message. Every connect() call starts its own check;
            // disconnect() cancels the latest, so a deliberate stop is not read as a failure.
            if (status.value.state == "disconnected" && errorText.value == null) {
                errorText.value = app.getString(R.string.e_system_no_tunnel)
                Diag.shared.e("туннель не запустился за 8 с")
            }
        }
    }

    fun permissionResult(granted: Boolean) {
        permissionRequest.value = null
        if (granted) {
            Diag.shared.i("разрешение на VPN выдано")
            // After consent, prepare() in connect() is expected to return null, so the service
            // starts.
            connect()
        } else {
            Diag.shared.w("разрешение на VPN НЕ выдано (отмена или постоянный VPN другого приложения)")
            errorText.value = app.getString(R.string.e_no_permission)
        }
    }

    fun disconnect() { startCheck?.cancel(); SollaRaService.stop(app); Diag.shared.i("приложение: попросило систему остановить туннель") }
    /**
     * A tap while connecting stops the attempt.
     */
    fun toggle() { if (isConnected || isBusy) disconnect() else connect() }

    /** Просит сервис восстановить туннель. */
    fun recover() = SollaRaService.recover(app)

    /** Просит сервис сменить маршрут. */
    fun switchRoute() = SollaRaService.switchRoute(app)
}
