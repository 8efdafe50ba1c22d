package app.sollara.ui

/** Звезда фона: позиция, размер, яркость и параметры мерцания. */
class Star(
    val x: Float,
    val y: Float,
    val radius: Float,
    val baseOpacity: Float,
    val twinklePhase: Double,
    val twinkleSpeed: Double,
)
