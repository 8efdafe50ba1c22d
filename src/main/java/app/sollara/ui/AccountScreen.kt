/*
 * Builds the account sheet, which shows the login (or the subscription label when the login is
 * empty), the model's access line, a subscription button and, only when a login exists, a logout
 * button. Logout first opens a confirmation dialog. Its confirm action launches model.signOut(vpn)
 * and closes the sheet only after that call returns. Sheet is the full-screen container that the
 * account content is placed in: it draws the background and stars, a fixed header with a title and
 * close text, and a scrolling column for the caller's content. Back press and the close text both
 * call onClose.
 */
package app.sollara.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sollara.R
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(model: AppModel, vpn: VpnController, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // login is collected as Compose state, so the screen recomposes when the model's login
    // changes. An empty login hides the logout button and shows the subscription label as the
    // title card text.
    val login by model.accountLogin.collectAsState()
    // The dialog flag lives in remember, so it survives recomposition but resets to false when
    // AccountScreen leaves composition.
    var confirmLogout by remember { mutableStateOf(false) }
    // This scope is cancelled when AccountScreen leaves composition, and a sign-out still running
    // at that point is cancelled with it.
    val scope = rememberCoroutineScope()

    Sheet(ctx.getString(R.string.menu_account), onClose) {
        Text(text = login.ifEmpty { ctx.getString(R.string.menu_subscription) },
            modifier = Modifier.fillMaxWidth().glassCard(16).padding(14.dp),
            color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        Text(text = model.getAccessLine(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
        BigButton(ctx.getString(R.string.menu_subscription), true) { model.openBuy() }
        if (login.isNotEmpty()) {
            BigButton(ctx.getString(R.string.logout), false) { confirmLogout = true }
        }
    }

    if (confirmLogout) {
        // Confirm clears the flag first, so the dialog disappears at once. Then, inside one
        // coroutine, signOut runs to completion before onClose is called.
        AlertDialog(onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; scope.launch { model.signOut(vpn); onClose() } }) {
                    Text(ctx.getString(R.string.logout), color = Theme.danger)
                }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text(ctx.getString(R.string.cancel), color = Theme.accentSilver) } },
            title = { Text(ctx.getString(R.string.logout_q), color = Theme.textPrimary) },
            text = { Text(ctx.getString(R.string.logout_msg), color = Theme.textSecondary) },
            containerColor = Theme.dialogBg)
    }
}

/**
 * Полноэкранный лист поверх экрана: фон со звёздами, шапка с заголовком и «закрыть»,
 * прокручиваемое содержимое. Назад закрывает лист.
 */
@Composable
fun Sheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val ctx = LocalContext.current
    // Registered after the main screen's handler, so back reaches this sheet first.
    BackHandler(onBack = onClose)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            // Swallows taps so they don't fall through to what lies beneath.
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
    ) {
        // StarsView is drawn first inside the Box, so the header and content columns paint over
        // it.
        StarsView()
        // The system-bar padding is applied to this column only, so the background and stars still
        // fill the whole screen behind the status and navigation bars.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The header stays in place while only the content below it scrolls.
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all the width left over after the close text, which
                // pushes the close text to the right edge.
                Text(title, color = Theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                Text(ctx.getString(R.string.close), color = Theme.accentSilver, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(onClick = onClose).padding(8.dp))
            }
            // weight(1f) limits this column to the height left below the header, giving
            // verticalScroll a bounded viewport. Because the padding comes after verticalScroll,
            // it sits inside the scrolled content and scrolls with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 6.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = content,
            )
        }
    }
}
