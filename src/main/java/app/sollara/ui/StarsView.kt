/*
 * Builds a fixed field of stars from a seeded pseudo-random sequence and draws them as white dots
 * whose alpha oscillates over time. The star list is built once and kept with remember, and an
 * infinite transition supplies a clock t that sets each star's opacity on every frame.
 */
package app.sollara.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.sin

/**
 * Фоновые звёзды: случайные точки + мерцание,
 * детерминированный LCG.
 */

// По умолчанию 90 звёзд с фиксированным seed, чтобы картина не менялась между запусками.
fun makeStars(count: Int = 90, seed: Long = 2026L): List<Star> {
    var s = seed
    // Each call advances s by a multiply-add that wraps on overflow. The unsigned shift keeps the
    // value non-negative, so results fall in 0..1 and one seed always yields the same stars.
    fun rnd(): Double { s = s * 6364136223846793005L + 1442695040888963407L; return ((s ushr 11).toDouble()) / 9007199254740991.0 }
    return List(count) {
        Star(
            x = rnd().toFloat(),
            y = rnd().toFloat(),
            radius = (0.6 + rnd() * 1.3).toFloat(),
            baseOpacity = (0.25 + rnd() * 0.55).toFloat(),
            twinklePhase = rnd() * 2 * PI,
            twinkleSpeed = 0.3 + rnd() * 0.5,
        )
    }
}

@Composable
fun StarsView(modifier: Modifier = Modifier) {
    val stars = remember { makeStars() }
    val tr = rememberInfiniteTransition(label = "stars")
    val t by tr.animateFloat(
        initialValue = 0f,
        targetValue = 60f,
        animationSpec = infiniteRepeatable(tween(60000, easing = LinearEasing), RepeatMode.Restart),
        label = "t",
    )
    Canvas(modifier.fillMaxSize()) {
        for (s in stars) {
            // t runs from 0 to 60 over 60 seconds, so twinkleSpeed counts cycles per second, and
            // tw maps the sine into 0..1.
            val tw = (sin(t * s.twinkleSpeed * 2 * PI + s.twinklePhase) * 0.5 + 0.5)
            // Opacity moves between 55% and 100% of baseOpacity; for example, 0.5 gives 0.275 to
            // 0.5.
            val op = (s.baseOpacity * (0.55 + tw * 0.45)).toFloat().coerceIn(0f, 1f)
            // x and y are fractions of the canvas size, and radius is scaled by density.
            drawCircle(Color.White.copy(alpha = op), radius = s.radius * density, center = Offset(s.x * size.width, s.y * size.height))
        }
    }
}
