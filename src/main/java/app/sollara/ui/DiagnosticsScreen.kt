/*
 * Builds the diagnostics sheet: a concurrent self-check of sites and the outside address, rows of
 * account and connection facts, a server refresh, the log with a copy link, and three switches
 * backed by Store. Flows from the model and the VpnController drive recomposition. Remembered
 * local state holds the check results, a snapshot of the log and the switch values. Every
 * coroutine runs in the composition's scope, and each switch writes to Store before updating its
 * local value.
 */
package app.sollara.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sollara.R
import app.sollara.core.AppInfo
import app.sollara.core.Diag
import app.sollara.tunnel.XrayEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Экран диагностики: проверка сайтов, сведения, обновление серверов, журнал и переключатели. */
@Composable
fun DiagnosticsScreen(model: AppModel, vpn: VpnController, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val store = model.store
    val clipboard = LocalClipboardManager.current
    // Tied to this composition, so a check or refresh still running is cancelled when the sheet
    // closes.
    val scope = rememberCoroutineScope()
    // Collected so the state and channel rows recompose on every status change.
    val status by vpn.status.collectAsState()
    val login by model.accountLogin.collectAsState()
    val expire by model.expireUnix.collectAsState()
    val channels by model.channelCount.collectAsState()
    val busy by model.busy.collectAsState()
    val targets = remember { SelfCheck.targets(ctx) }
    // null until the first run; during a run each target appears once its answer is back.
    var results by remember { mutableStateOf<Map<String, Pair<String, Boolean>>?>(null) }
    var address by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    // A snapshot of Diag's text. It changes only through the refresh link or a server refresh,
    // never live.
    val log = remember { mutableStateOf(Diag.shared.text()) }
    val copied = remember { mutableStateOf(false) }
    // The last reset timer, kept so that a new copy tap can cancel it.
    var copiedReset by remember { mutableStateOf<Job?>(null) }
    // These three are read from Store once on entry; the switches then update both Store and these
    // values.
    var verbose by remember { mutableStateOf(store.verboseLog()) }
    var reports by remember { mutableStateOf(store.diagReportsEnabled()) }
    var plainDns by remember { mutableStateOf(store.plainDns()) }

    // Проверка всех сайтов и адреса: через туннель, если подключены, иначе напрямую.
    fun runCheck() = scope.launch {
        // The route is chosen once, so a run never mixes direct and tunnelled answers.
        val viaTunnel = vpn.isConnected
        checking = true
        // An empty map rather than null makes the results block appear at once, with every target
        // showing an ellipsis. The old address is cleared with it.
        results = emptyMap()
        address = null
        try {
            // All targets and the address are asked at once; the results are written on the main
            // thread, so the map updates do not race.
            coroutineScope {
                targets.forEach { (name, url) ->
                    launch {
                        val r = SelfCheck.check(ctx, url, viaTunnel)
                        // orEmpty covers a null map. Each answer builds a new map, which Compose
                        // sees as a changed value.
                        results = results.orEmpty() + (name to r)
                    }
                }
                launch { address = SelfCheck.address(ctx, viaTunnel) }
            }
        } finally {
            // If one check throws, coroutineScope cancels the rest, and checking is still cleared
            // here.
            checking = false
        }
    }

    Sheet(ctx.getString(R.string.diag_title), onClose) {
        // ── проверка сайтов ──
        Column(Modifier.fillMaxWidth().glassCard(18).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(ctx.getString(R.string.check_title), color = Theme.textPrimary,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(ctx.getString(R.string.check_desc), color = Theme.textSecondary, fontSize = 13.sp)
            // Shown only once a first run has started.
            results?.let { done ->
                targets.forEach { (name, _) ->
                    val r = done[name]
                    // A target still waiting shows an ellipsis in the muted color.
                    InfoLine(name, r?.first ?: "…", when {
                        r == null -> Theme.textMuted
                        r.second -> Theme.green
                        else -> Theme.danger
                    })
                }
                // Shown only when the run is over and no target succeeded: three failures show it,
                // and a single success hides it. An empty target list also counts as none
                // succeeded.
                if (!checking && done.values.none { it.second }) {
                    Text(ctx.getString(R.string.check_all_failed), color = Theme.danger, fontSize = 13.sp)
                }
                address?.let {
                    Text(ctx.getString(R.string.check_addr, it), color = Theme.textSecondary, fontSize = 13.sp)
                }
            }
            // The label reads "running" during a check, "run" before the first one and "again"
            // afterwards.
            BigButton(
                ctx.getString(when {
                    checking -> R.string.check_running
                    results == null -> R.string.check_run
                    else -> R.string.check_again
                }),
                enabled = !checking,
            ) { runCheck() }
        }

        // ── сведения ──
        Column(Modifier.fillMaxWidth().glassCard(18).padding(horizontal = 16.dp, vertical = 8.dp)) {
            InfoLine(ctx.getString(R.string.row_version), AppInfo.version)
            // The core version is read once per entry into the composition.
            InfoLine(ctx.getString(R.string.row_core), remember { XrayEngine.version() })
            // statusTitle reads the live status; the collected status above recomposes this line.
            InfoLine(ctx.getString(R.string.row_state), vpn.statusTitle)
            InfoLine(ctx.getString(R.string.row_account), login.ifEmpty { "—" })
            // Recomputed only when expire changes.
            InfoLine(ctx.getString(R.string.row_term), remember(expire) { model.getExpiryLine() })
            InfoLine(ctx.getString(R.string.row_channel),
                listOf(status.serverName, status.variantLabel).filter { it.isNotEmpty() }
                    .joinToString(" · ").ifEmpty { "—" })
            InfoLine(ctx.getString(R.string.row_channels), channels.toString())
        }

        // The model raises busy for the whole refresh, so a second tap cannot start another one.
        BigButton(ctx.getString(if (busy) R.string.refreshing else R.string.refresh_servers), false,
            enabled = !busy) { scope.launch { refreshAndCaptureLog(model, log) } }

        // ── журнал ──
        Column(Modifier.fillMaxWidth().glassCard(18).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(ctx.getString(R.string.log_title), color = Theme.textPrimary, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(ctx.getString(R.string.refresh), color = Theme.accentSilver, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { log.value = Diag.shared.text() })
                Text(ctx.getString(if (copied.value) R.string.copied else R.string.copy),
                    color = Theme.accentSilver, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // The report adds the launch header to the lines, so support sees the
                        // version and device too.
                        clipboard.setText(AnnotatedString(Diag.shared.report()))
                        copied.value = true
                        // A new tap restarts the two seconds instead of letting an older timer
                        // turn the label back early.
                        copiedReset?.cancel()
                        copiedReset = scope.launch { resetCopiedAfterDelay(copied) }
                    })
            }
            Text(ctx.getString(R.string.log_privacy), color = Theme.textMuted, fontSize = 11.sp)
            // The log scrolls on its own, so a long log does not push the switches far down.
            Text(log.value.ifEmpty { ctx.getString(R.string.log_empty) }, color = Theme.textSecondary,
                fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).verticalScroll(rememberScrollState()))
        }

        // ── переключатели ──
        SwitchCard(ctx.getString(R.string.verbose_title), ctx.getString(R.string.verbose_hint),
            ctx.getString(if (verbose) R.string.verbose_on_note else R.string.verbose_off_note), verbose) {
            store.setVerboseLog(it)
            verbose = it
        }
        SwitchCard(ctx.getString(R.string.reports_title), ctx.getString(R.string.reports_hint), null, reports) {
            store.setDiagReportsEnabled(it)
            reports = it
        }
        // The note is shown only while plain DNS is on.
        SwitchCard(ctx.getString(R.string.plaindns_title), ctx.getString(R.string.plaindns_hint),
            if (plainDns) ctx.getString(R.string.plaindns_note) else null, plainDns) {
            store.setPlainDns(it)
            plainDns = it
        }
    }
}

/** Строка «название — значение». */
@Composable
private fun InfoLine(label: String, value: String, valueColor: Color = Theme.textPrimary) {
    // Both texts take equal weight, so the label and the value each get half the width, with the
    // value aligned to the end.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 13.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
    }
}

/** Карточка с переключателем: вся карточка нажимается, как сам переключатель. */
@Composable
private fun SwitchCard(title: String, hint: String, note: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable with Role.Switch makes the whole card act as one switch for taps and for
    // accessibility. onChange receives the negated checked value.
    Column(Modifier.fillMaxWidth().glassCard(18).toggleable(checked, role = Role.Switch, onValueChange = onChange)
        .padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            // The card handles the tap, so the switch itself only shows the state.
            Switch(checked = checked, onCheckedChange = null,
                colors = SwitchDefaults.colors(checkedTrackColor = Theme.halo, checkedThumbColor = Theme.textPrimary))
        }
        Text(hint, color = Theme.textSecondary, fontSize = 12.sp)
        // A null note adds no line.
        note?.let { Text(it, color = Theme.warning, fontSize = 12.sp) }
    }
}
