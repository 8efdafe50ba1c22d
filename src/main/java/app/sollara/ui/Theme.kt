/*
 * Defines the dark palette, a Material 3 color scheme built from it, and two styling helpers that
 * use the same colors. VegaTheme installs the scheme for its content. glassCard and BigButton read
 * Theme fields directly instead of going through MaterialTheme, but since both sources use the
 * same palette, a color change here reaches both.
 */
package app.sollara.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Цвета приложения. */

object Theme {
    val bgTop = Color(0xFF0B1026);        val bgBottom = Color(0xFF05070F)
    val halo = Color(0xFF5FB0FF);     val haloDeep = Color(0xFF2F6FD6)
    val textPrimary = Color(0xFFF2F5FA)
    val textSecondary = Color(0xFF9AA3B2)
    val textMuted = Color(0xFF5E6775)
    val accentSilver = Color(0xFFAEB6C2)
    /**
     * These ARGB literals have a low alpha byte, so they give a faint translucent white for glass
     * surfaces, borders and the divider.
     */
    val glassFill = Color(0x14FFFFFFL)
    val glassBorder = Color(0x1FFFFFFFL)
    val cardBg = Color(0xFF141A2E)
    val dialogBg = Color(0xFF111729)
    val danger = Color(0xFFFF6B6B); val warning = Color(0xFFFFC56B); val green = Color(0xFF53D07F)
    val divider = Color(0x0FFFFFFFL)
    /**
     * This is a getter, so each read builds a new top-to-bottom gradient brush.
     */
    val background: Brush get() = Brush.verticalGradient(listOf(bgTop, bgBottom))

    /**
     * onPrimary is the dark top background, so text on halo-colored elements stays dark.
     */
    val colors = darkColorScheme(
        primary = halo, onPrimary = bgTop, secondary = accentSilver,
        background = bgBottom, onBackground = textPrimary,
        surface = cardBg, onSurface = textPrimary, error = danger,
    )
}

@Composable
fun VegaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Theme.colors, content = content)
}

/** Стеклянная карточка с тонкой рамкой. */
fun Modifier.glassCard(corner: Int = 18): Modifier {
    val shape = RoundedCornerShape(corner.dp)
    // Clipping first keeps the content and the translucent fill inside the rounded shape, and the
    // 1 dp border is drawn last, on top. corner is read as dp.
    return this.clip(shape).background(Theme.glassFill, shape).border(1.dp, Theme.glassBorder, shape)
}

@Composable
fun BigButton(text: String, prominent: Boolean = true, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // Prominent buttons are solid silver with dark text and no border, while the others get the
    // glass fill, a border and light text. When disabled, the prominent container fades to 45%
    // alpha, and the other buttons keep the glass fill but switch to muted text.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(54.dp)
            .then(if (prominent) Modifier else Modifier.border(1.dp, Theme.glassBorder, shape)),
        enabled = enabled, shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (prominent) Theme.accentSilver else Theme.glassFill,
            contentColor = if (prominent) Theme.bgTop else Theme.textPrimary,
            disabledContainerColor = if (prominent) Theme.accentSilver.copy(alpha = 0.45f) else Theme.glassFill,
            disabledContentColor = if (prominent) Theme.bgTop else Theme.textMuted,
        ),
    ) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}
