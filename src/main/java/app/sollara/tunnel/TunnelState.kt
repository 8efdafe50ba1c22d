/*
 * Holds the tunnel's shared state as two observable flows, one for status and one for the last
 * error, and turns byte counts into display text with localized unit strings.
 */
package app.sollara.tunnel

import android.content.Context

import app.sollara.R

import kotlinx.coroutines.flow.MutableStateFlow

/** Общее состояние туннеля. */
object TunnelState {
    val status = MutableStateFlow(TunnelStatus())

    /** Последняя ошибка — отдельно от [status]. */
    val lastError = MutableStateFlow<String?>(null)
}

/** Человекочитаемый размер — B / КБ / МБ / ГБ. */
fun formatBytes(ctx: Context, bytes: Long): String = when {
    bytes < 1024 -> "$bytes ${ctx.getString(R.string.b)}"
    // Each step divides by 1024, so 1536 bytes shows as 1.5 with the KB string.
    bytes < 1024L * 1024 -> String.format("%.1f %s", bytes / 1024.0, ctx.getString(R.string.kb))
    bytes < 1024L * 1024 * 1024 -> String.format("%.1f %s", bytes / (1024.0 * 1024), ctx.getString(R.string.mb))
    else -> String.format("%.2f %s", bytes / (1024.0 * 1024 * 1024), ctx.getString(R.string.gb))
}
