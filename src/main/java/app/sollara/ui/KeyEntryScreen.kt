/*
 * Builds the key entry screen: a starry background, then a scrolling column with a language
 * button, an optional return link, branding, a subscription card and an enter button. Two
 * remembered flags, showLogin and showLang, decide whether LoginScreen or LanguageScreen is drawn
 * over the column. Each overlay's close callback clears its own flag. Taps on the return link and
 * the subscribe button go straight to AppModel through cancelKeyEntry and openBuy.
 */
package app.sollara.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sollara.R

@Composable
fun KeyEntryScreen(model: AppModel, vpn: VpnController) {
    val ctx = LocalContext.current
    // Both flags live only while this screen stays in composition, and they start false again each
    // time it is re-entered.
    var showLogin by remember { mutableStateOf(false) }
    var showLang by remember { mutableStateOf(false) }

    // Box draws its children in order, so StarsView sits behind the column and the overlays added
    // last cover it.
    Box(Modifier.fillMaxSize().background(Theme.background), contentAlignment = Alignment.TopStart) {
        StarsView()

        // Status and navigation bar padding keeps content clear of the system bars, and
        // verticalScroll lets short screens reach the enter button.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Top row: globe (left) + return back (right, only if access is already granted)
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                GlobeButton { showLang = true }
                // The weighted spacer takes all the free width, which pushes the return link to
                // the right edge.
                Spacer(Modifier.weight(1f))
                // The link appears only when model.hasAccess is true, and tapping it calls
                // cancelKeyEntry.
                if (model.hasAccess) {
                    Text(
                        "‹ " + ctx.getString(R.string.return_back),
                        color = Theme.accentSilver, fontSize = 14.sp,
                        modifier = Modifier.clickable { model.cancelKeyEntry() }
                    )
                }
            }

            // Under spacedBy(10.dp) this zero-height spacer still adds a gap on each side, so the
            // top row and the image end up 10 + 0 + 10 = 20dp apart.
            Spacer(Modifier.height(0.dp))
            Image(painterResource(R.drawable.moon_on), null, Modifier.size(120.dp))
            Text(ctx.getString(R.string.app_name), color = Theme.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(ctx.getString(R.string.tagline), color = Theme.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
            // With the 10dp gaps on both sides, the tagline and the subscription card are 10 + 20
            // + 10 = 40dp apart.
            Spacer(Modifier.height(20.dp))

            // Subscription card (no icons)
            Column(
                Modifier.fillMaxWidth().glassCard(18).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(ctx.getString(R.string.menu_subscription), color = Theme.textPrimary,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(ctx.getString(R.string.sub_text), color = Theme.textSecondary, fontSize = 13.sp)
                BigButton(ctx.getString(R.string.btn_subscribe)) { model.openBuy() }
            }

            // Existing key entry block
            Text(ctx.getString(R.string.already_have),
                color = Theme.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            BigButton(ctx.getString(R.string.enter), false) { showLogin = true }
            Spacer(Modifier.height(8.dp))
        }

        // The two flags are independent, so both overlays can show at once, with LanguageScreen
        // drawn above LoginScreen.
        if (showLogin) LoginScreen(model) { showLogin = false }
        if (showLang) LanguageScreen { showLang = false }
    }
}
