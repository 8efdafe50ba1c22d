/*
 * Draws the main screen from the state flows of the model and the VPN controller. The controller
 * supplies the status title, hint and error, and the model supplies the toast and the expiry time,
 * so each emission recomposes the screen. Two remembered values hold local state: whether the
 * header dropdown is open, and a string key naming the overlay screen drawn on top. The menu,
 * globe button and access card set that key, and each overlay's close callback and the system back
 * button set it back to null. Tapping the moon toggles the VPN unless access has expired while
 * idle.
 */
package app.sollara.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sollara.R
import app.sollara.core.Entitlement
import app.sollara.core.Expiry

/** Главный экран: шапка с меню, статус, лунка, карта доступа и экраны поверх. */
@Composable
fun MainScreen(model: AppModel, vpn: VpnController) {
    // The context is read during composition and used only to resolve string resources for the
    // texts below.
    val ctx = LocalContext.current
    // collectAsState turns each flow into Compose state, so any new value re-runs this function
    // and updates every text derived from it.
    val status by vpn.status.collectAsState()
    val err by vpn.errorText.collectAsState()
    val toast by model.toast.collectAsState()
    val exp by model.expireUnix.collectAsState()
    var menu by remember { mutableStateOf(false) }
    // The key is kept by remember only, so it survives recomposition but not recreation of the
    // activity. A value not handled by the when at the end of the outer Box draws no overlay.
    var screen by remember { mutableStateOf<String?>(null) }   // null | language | account | diag | login | servers

    // Both flags compare the same state string, so at most one is true. Any state other than these
    // two is treated as disconnected by the title, the hint and the moon.
    val connected = status.state == "connected"
    val connecting = status.state == "connecting"
    // While connecting, a status text equal to the localized status_backup string is shown as the
    // title itself; any other text gets the generic connecting label. The comparison is plain
    // string equality against the current locale's resource.
    val title = when (status.state) {
        "connected" -> ctx.getString(R.string.status_connected)
        "connecting" -> if (status.text == ctx.getString(R.string.status_backup)) status.text
                        else ctx.getString(R.string.status_connecting)
        else -> ctx.getString(R.string.status_disconnected)
    }
    // The hint follows the same three-way split as the title, so the two lines always describe the
    // same state.
    val hint = when (status.state) {
        "connected" -> ctx.getString(R.string.hint_protected)
        "connecting" -> ctx.getString(R.string.hint_moment)
        else -> ctx.getString(R.string.hint_tap_moon)
    }
    // The handler is enabled only while an overlay is open, so Back closes the overlay first. With
    // no overlay, Back falls through to the default handling.
    BackHandler(enabled = screen != null) { screen = null }

    // Children of this Box are drawn in order: stars, main column, toast layer, then the overlay
    // screen. An open overlay therefore covers both the content and any toast.
    Box(Modifier.fillMaxSize().background(Theme.background)) {
        StarsView()
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            // ── шапка: языки (🌐) слева, меню (•••) справа ──
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                GlobeButton { screen = "language" }
                Box {
                    Box(Modifier.size(44.dp).glassCard(22)
                        .clickable { menu = true }, contentAlignment = Alignment.Center) {
                        Text("•••", color = Theme.accentSilver, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // Every item closes the menu before acting, so the dropdown does not stay
                    // expanded under a newly opened overlay or after openBuy or openSupport runs.
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text(ctx.getString(R.string.menu_subscription)) },
                            onClick = { menu = false; model.openBuy() })
                        DropdownMenuItem(text = { Text(ctx.getString(R.string.menu_support)) },
                            onClick = { menu = false; model.openSupport() })
                        DropdownMenuItem(text = { Text(ctx.getString(R.string.menu_account)) },
                            onClick = { menu = false; screen = "account" })
                        DropdownMenuItem(text = { Text(ctx.getString(R.string.menu_server)) },
                            onClick = { menu = false; screen = "servers" })
                        DropdownMenuItem(text = { Text(ctx.getString(R.string.menu_diag)) },
                            onClick = { menu = false; screen = "diag" })
                    }
                }
            }

            // This spacer and the one below the moon share the leftover height equally, which
            // centres the status and moon block between the header and the card.
            Spacer(Modifier.weight(1f))

            // ── статус ──
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, color = Theme.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only the connected state switches the icon and its green colour; connecting
                    // looks the same as disconnected here.
                    Text(if (connected) "🛡" else "⛨",
                        color = if (connected) Theme.green else Theme.textMuted, fontSize = 13.sp)
                    Text(hint, color = Theme.textSecondary, fontSize = 14.sp)
                }
                // сообщение ошибки подключения, если оно есть
                err?.let { Text(it, color = Theme.danger, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp)) }
            }

            Spacer(Modifier.height(12.dp))

            // ── лунка ──
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // If access is expired and the status is disconnected, the tap only shows the
                // card_expired toast. If it is connected or connecting, toggle still runs even
                // when expired, so an active session can always be stopped.
                MoonView(connected, connecting, onClick = {
                    // истёкшая карта и не подключены → тост вместо запуска VPN
                    if (model.isExpired && !connected && !connecting) model.showToast(ctx.getString(R.string.card_expired))
                    else vpn.toggle()
                })
            }

            Spacer(Modifier.weight(1f))

            // ── нижняя карта доступа ──
            KeyCard(model = model, expireUnix = exp, onLogin = { screen = "login" })
        }

        // ── всплывающий тост ──
        Box(Modifier.fillMaxSize().padding(bottom = 120.dp), contentAlignment = Alignment.BottomCenter) {
            // Visibility follows only whether model.toast is null; when it is cleared is up to the
            // model. The lambdas offset by the full height, so the pill slides up from below and
            // leaves downward.
            AnimatedVisibility(visible = toast != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut()) {
                // The content keeps composing during the exit animation after toast becomes null,
                // so the elvis keeps Text supplied with a non-null string.
                Text(toast ?: "", color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.background(Theme.dialogBg, CircleShape)
                        .border(1.dp, Theme.glassBorder, CircleShape)
                        .padding(horizontal = 18.dp, vertical = 10.dp))
            }
        }

        // ── обычные экраны поверх ──
        when (screen) {
            "language" -> LanguageScreen { screen = null }
            "account" -> AccountScreen(model, vpn) { screen = null }
            "diag" -> DiagnosticsScreen(model, vpn) { screen = null }
            "login" -> LoginScreen(model) { screen = null }
            "servers" -> ServerPickerScreen(model, vpn) { screen = null }
        }
    }
}

/** Нижняя карта доступа: срок доступа либо предложение подписки и входа. */
@Composable
private fun KeyCard(model: AppModel, expireUnix: Long, onLogin: () -> Unit) {
    val ctx = LocalContext.current
    // The card collects the access source itself, while the expiry time comes from the parent's
    // collected value.
    val source by model.accessSource.collectAsState()
    // заглушка только когда источника доступа нет и срок истёк
    val noAccess = source == Entitlement.Source.NONE && model.isExpired
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp).fillMaxWidth()
        .glassCard(20).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {

        // The expired prompt needs both conditions. For example, an expired time with a source
        // other than NONE still shows the normal card, and so does source NONE with a time that
        // has not expired.
        if (noAccess) {
            Text(ctx.getString(R.string.card_expired), color = Theme.warning,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(ctx.getString(R.string.card_expired_hint), color = Theme.textSecondary, fontSize = 13.sp)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Subscribe calls the same openBuy as the header menu's subscription item.
                Box(Modifier.background(Theme.accentSilver, RoundedCornerShape(12.dp))
                    .clickable { model.openBuy() }.padding(horizontal = 14.dp).height(38.dp),
                    contentAlignment = Alignment.Center) {
                    Text(ctx.getString(R.string.btn_subscribe), color = Theme.bgTop, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // Login goes through onLogin, so the parent sets the overlay key and draws
                // LoginScreen on top.
                Text(ctx.getString(R.string.btn_login), color = Theme.accentSilver, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { onLogin() })
            }
        } else {
            Text(ctx.getString(R.string.card_access), color = Theme.textPrimary,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // A null result from cardText falls through to the first-connect text below.
            val t = Expiry.cardText(ctx, expireUnix)
            if (t != null) {
                // за 3 дня и меньше до конца срока — предупреждающим цветом
                val st = Expiry.state(expireUnix)
                // The threshold is inclusive: 3 days left gives the warning colour, 4 gives the
                // secondary colour. Any state other than DaysLeft also uses the secondary colour.
                val subCol = if (st is Expiry.State.DaysLeft && st.days <= 3) Theme.warning else Theme.textSecondary
                Text(t, color = subCol, fontSize = 13.sp)
            } else {
                Text(ctx.getString(R.string.card_first_connect), color = Theme.textSecondary, fontSize = 13.sp)
            }
        }
    }
}
