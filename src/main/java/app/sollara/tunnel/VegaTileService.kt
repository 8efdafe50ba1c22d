/*
 * Mirrors the shared tunnel status onto a Quick Settings tile and turns taps into start or stop
 * requests for the VPN service. While the tile listens, a main-thread coroutine collects the
 * status flow and redraws the tile, and it is cancelled when listening stops.
 */
package app.sollara.tunnel

import android.net.VpnService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import app.sollara.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Плитка быстрой настройки — включает/выключает VPN переключателем. */
class VegaTileService : TileService() {

    private var job: Job? = null

    override fun onStartListening() {
        // Each start replaces the job and the stop callback cancels it, so collection runs only
        // while the tile is listening.
        job = CoroutineScope(Dispatchers.Main).launch {
            TunnelState.status.collect { render(it) }
        }
    }

    override fun onStopListening() {
        job?.cancel()
        job = null
    }

    private fun render(s: TunnelStatus) {
        val tile = qsTile ?: return
        // Connecting shows as active: an unavailable tile gets no taps, and a tap here cancels.
        tile.state = when (s.state) {
            "connected", "connecting" -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.label = if (s.state == "connected") {
            s.serverName.ifEmpty { getString(R.string.app_name) }
        } else {
            getString(R.string.app_name)
        }
        tile.updateTile()
    }

    override fun onClick() {
        val s = TunnelState.status.value.state
        if (s == "connected" || s == "connecting") {
            SollaRaService.stop(this)
        } else {
            // prepare returns an intent only while VPN consent is still missing. Null means the
            // service can start straight away.
            val permit = VpnService.prepare(this)
            if (permit != null) {
                // Согласие на VPN из плитки не взять — открываем приложение.
                val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
                startActivityAndCollapse(intent)
            } else {
                SollaRaService.start(this)
            }
        }
    }
}
