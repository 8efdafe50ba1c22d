/*
 * Draws the connection toggle as a tappable moon image. It shows the on or off drawable, and while
 * the tunnel is on or busy it slowly pulses in size. A tap goes straight to onClick, and the
 * image's accessibility text follows the same on/off state.
 */
package app.sollara.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.sollara.R

@Composable
fun MoonView(
    isOn: Boolean,
    isBusy: Boolean,
    size: Int = 300,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val infinite = rememberInfiniteTransition(label = "moon")
    // Scale swings from 0.985 to 1.015 over 2600 ms and back, so one full breath takes 5.2 s.
    val breathe by infinite.animateFloat(
        initialValue = 0.985f,
        targetValue = 1.015f,
        animationSpec = infiniteRepeatable(tween(2600), RepeatMode.Reverse),
        label = "breathe",
    )
    // When neither on nor busy, the scale is fixed at 1f. The transition keeps running, but its
    // value is ignored.
    val scale = if (isOn || isBusy) breathe else 1f

    // The source is remembered across recompositions. Passing indication = null below removes any
    // visual press feedback.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(size.dp)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The image and the surrounding Box share the same size in dp, 300 by default, so the
        // pulse scales the image around the centre of the tap area.
        Image(
            painter = painterResource(if (isOn) R.drawable.moon_on else R.drawable.moon_off),
            contentDescription = ctx.getString(if (isOn) R.string.notif_disconnect else R.string.hint_tap_moon),
            modifier = Modifier
                .size(size.dp)
                .scale(scale),
        )
    }
}
