package com.dorletec.generator.ui.game

/** A balloon colour: [key] names its cached sprite, [body] fills it and [dark] shades it. */
data class BalloonColor(val key: String, val body: Int, val dark: Int)

/** A balloon's centre x kept inside the view: at least [radius] from either edge. */
fun clampBalloonX(x: Float, radius: Float, width: Float): Float =
    if (width <= 2f * radius) width / 2f else x.coerceIn(radius, width - radius)
