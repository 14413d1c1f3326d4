package com.dorletec.generator.ui.design

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Converts [value] dp to whole pixels with the system display density, so it needs no Context.
 * Rounds to the nearest pixel: at density 2.75, dp(3) is 8.25 → 8.
 */
fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).roundToInt()

/** This many dp in whole pixels, the property form of [dp]: `8.dp`. */
val Int.dp: Int
    get() = dp(this)
