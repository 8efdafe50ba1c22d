/*
 * Hosts the app's single screen: the activity applies the app language to its base context, turns
 * on edge-to-edge drawing and renders Root inside VegaTheme. Root collects AppModel's phase and
 * VpnController's permission request and status flows. A pending permission Intent is started
 * through an activity-result launcher, and its RESULT_OK outcome is passed back to
 * vpn.permissionResult. The phase chooses between key entry and the main screen.
 */
package app.sollara.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import app.sollara.core.AppLanguage
import app.sollara.core.BatteryGuard
import app.sollara.tunnel.TunnelStatus
import kotlinx.coroutines.delay

/** Единственный экран приложения: язык, тема и [Root]. */
class MainActivity : ComponentActivity() {
    /**
     * Both come from viewModels(), so they outlive configuration changes, and the same two
     * instances are handed to every screen.
     */
    private val model: AppModel by viewModels()
    private val vpn: VpnController by viewModels()

    override fun attachBaseContext(newBase: Context) {
        // The activity looks up its resources through whatever context AppLanguage.wrap returns.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad themselves for the system bars.
        enableEdgeToEdge()
        setContent { VegaTheme { Root(model, vpn) } }
    }
}

@Composable
fun Root(model: AppModel, vpn: VpnController) {
    val phase by model.phase.collectAsState()
    val permission by vpn.permissionRequest.collectAsState()
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res -> vpn.permissionResult(res.resultCode == Activity.RESULT_OK) }

    // Keyed on the request, so the launcher starts once for each new non-null value, and a null
    // request launches nothing.
    LaunchedEffect(permission) { permission?.let { launcher.launch(it) } }

    val status by vpn.status.collectAsState()
    val ctx = LocalContext.current
    // Ask about battery optimisation only once the tunnel has stayed connected for a moment.
    LaunchedEffect(status.state) {
        if (status.state == "connected" && BatteryGuard.shouldAsk(ctx)) {
            delay(1500)
            // The current value is read again after the 1500 ms wait, so the prompt is skipped if
            // the tunnel dropped in the meantime. A change of status.state during the wait also
            // cancels this effect.
            if (vpn.status.value.state == "connected") BatteryGuard.ask(ctx)
        }
    }

    // Switching the phase, for example from NEEDS_KEY to ACTIVATED, fades between the two screens.
    Crossfade(targetState = phase, label = "phase") { p ->
        when (p) {
            AppModel.Phase.NEEDS_KEY -> KeyEntryScreen(model, vpn)
            AppModel.Phase.ACTIVATED -> MainScreen(model, vpn)
        }
    }
}
