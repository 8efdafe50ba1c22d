package app.sollara.ui

import androidx.compose.runtime.MutableState
import app.sollara.core.Diag

/** Обновляет список серверов и затем снимает текущий текст журнала `Diag.shared`. */
suspend fun refreshAndCaptureLog(model: AppModel, log: MutableState<String>) {
    model.refreshServers()
    // Read only after the refresh returns, so the snapshot includes anything logged during it.
    log.value = Diag.shared.text()
}
