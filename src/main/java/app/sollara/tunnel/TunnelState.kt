package app.sollara.tunnel

import kotlinx.coroutines.flow.MutableStateFlow

/** Общее состояние туннеля. */
object TunnelState {
    /**
     * Starts disconnected with zero counters. New collectors receive the current value
     * immediately.
     */
    val status = MutableStateFlow(TunnelStatus())

    /** Последняя ошибка — отдельно от [status]. */
    val lastError = MutableStateFlow<String?>(null)
}
