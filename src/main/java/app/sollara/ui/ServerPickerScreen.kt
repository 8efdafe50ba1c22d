/*
 * Shows a sheet for choosing a server country or an automatic choice. ServerPickerScreen builds
 * the country rows once from the store's servers, network reachability, remote settings and known
 * countries. It then draws an auto row followed by one CountryRow per country. Tapping a row saves
 * the preference and updates the local selection, and if the VPN is connected it also asks the
 * controller to switch route. CountryRow draws the flag, title, optional hint, optional latency
 * and a selection mark, with a divider below every row except the last.
 */
package app.sollara.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sollara.R
import app.sollara.core.ServerCountry

@Composable
fun ServerPickerScreen(model: AppModel, vpn: VpnController, onClose: () -> Unit) {
    val context = LocalContext.current
    val store = model.store
    // Starts from the stored preference and changes only through pick, so the check mark follows
    // the user's taps without reading the store again.
    var selected by remember { mutableStateOf(store.preferredCountry()) }
    val countryNote = remember { store.countryNote() }
    // Computed once per sheet inside remember, so reachability, taken at the current time, and the
    // country list stay fixed while the sheet is open.
    val rows = remember {
        val reach = store.reachAnyNetwork(System.currentTimeMillis())
        val settings = store.remoteSettings()
        val known = store.knownCountries()
        // With no known countries only the remote list is used. Otherwise a set merges both lists
        // and drops duplicates, keeping the known countries first: known [de, nl] plus remote [nl,
        // fi] gives [de, nl, fi].
        val countries = if (known.isEmpty()) settings.allCountries else (known.toSet() + settings.allCountries).toList()
        ServerCountry.rows(
            store.servers(),
            reach,
            settings.nodeCountry,
            countries,
        )
    }
    // Запоминает выбор и при активном соединении переключает маршрут.
    fun pick(code: String) {
        // The preference is saved even when disconnected, so it applies to the next connection,
        // while the route switch happens only for a live connection.
        store.setPreferredCountry(code)
        selected = code
        if (vpn.isConnected) vpn.switchRoute()
    }
    Sheet(title = context.getString(R.string.picker_title), onClose = onClose) {
        if (countryNote.isNotEmpty()) {
            Text(
                countryNote,
                color = Theme.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().glassCard(14).padding(12.dp),
            )
        }
        Column(Modifier.fillMaxWidth().glassCard(18).padding(horizontal = 14.dp)) {
            // The auto row counts as last only when there are no country rows, so its divider
            // appears only when countries follow it.
            CountryRow("", context.getString(R.string.picker_auto), context.getString(R.string.picker_auto_hint),
                null, selected == "", rows.isEmpty()) { pick("") }
            rows.forEachIndexed { index, row ->
                CountryRow(row.flag, row.title, "", row.ms.takeIf { it > 0 }, selected == row.code,
                    last = index == rows.size - 1) { pick(row.code) }
            }
        }
        Text(context.getString(R.string.picker_footnote), color = Theme.textSecondary, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 4.dp))
    }
}

@Composable
private fun CountryRow(
    flag: String,
    title: String,
    hint: String,
    ms: Int?,
    selected: Boolean,
    last: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    Column {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (flag.isNotEmpty()) Text(flag, fontSize = 20.sp)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = Theme.textPrimary, fontSize = 15.sp)
                if (hint.isNotEmpty()) {
                    Text(hint, color = Theme.textSecondary, fontSize = 11.sp)
                }
            }
            // The weighted spacer takes the free width and pushes the latency and the mark to the
            // right edge.
            Spacer(Modifier.weight(1f))
            if (ms != null) {
                Text(context.getString(R.string.picker_ms, ms), color = Theme.textSecondary, fontSize = 13.sp)
            }
            // Отметка выбранной строки.
            Box(
                Modifier.size(22.dp)
                    .then(
                        if (selected) Modifier.background(Theme.halo, CircleShape)
                        else Modifier.border(1.5.dp, Theme.textSecondary, CircleShape)
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Text("✓", color = Theme.bgTop, fontSize = 13.sp)
                }
            }
        }
        // Only rows that are not last get a divider, so no line is drawn under the final row.
        if (!last) Box(
            Modifier.fillMaxWidth().height(1.dp).background(Theme.divider)
        )
    }
}
