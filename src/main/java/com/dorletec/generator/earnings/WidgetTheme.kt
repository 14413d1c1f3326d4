/*
 * Defines the fixed color palettes a widget can use, each keyed by the string id stored in the
 * widget config. Rendering looks one up through of, then applies ink, inkSoft, accent and chip to
 * text, icons and rows, while the card art uses the palette as well.
 */
package com.dorletec.generator.earnings

import android.graphics.Color

/**
 * Home-screen widget palette. `bg` holds the card's gradient stops, `glowA`/`glowB` the two
 * glow colors painted over the fill, and the remaining values the ink, accent and chip colors.
 */
enum class WidgetTheme(
    val id: String,
    val bg: IntArray,
    val glowA: Int,
    val glowB: Int,
    val ink: Int,
    val inkSoft: Int,
    val accent: Int,
    val chip: Int,
) {
    /**
     * Colors are ARGB ints. Literals above 0x7FFFFFFF need toInt() because Kotlin types them as
     * Long, while smaller ones are already Int.
     */
    AURORA(
        "aurora",
        intArrayOf(0xFF1E1B4B.toInt(), 0xFF4C1D95.toInt(), 0xFF0E7490.toInt()),
        0x997C3AED.toInt(), 0x8822D3EE.toInt(),
        0xFFFFFFFF.toInt(), 0xCCE0E7FF.toInt(), 0xFF67E8F9.toInt(), 0x26FFFFFF,
    ),
    MIDNIGHT(
        "midnight",
        intArrayOf(0xFF05070F.toInt(), 0xFF0B1224.toInt(), 0xFF111827.toInt()),
        0x664F46E5, 0x5510B981,
        0xFFF8FAFC.toInt(), 0xB394A3B8.toInt(), 0xFF34D399.toInt(), 0x1AFFFFFF,
    ),
    SUNSET(
        "sunset",
        intArrayOf(0xFFF97316.toInt(), 0xFFE11D48.toInt(), 0xFF7C3AED.toInt()),
        0x88FDE68A.toInt(), 0x66F472B6,
        0xFFFFFFFF.toInt(), 0xD9FFF1F2.toInt(), 0xFFFFF7ED.toInt(), 0x2EFFFFFF,
    ),
    OCEAN(
        "ocean",
        intArrayOf(0xFF042F2E.toInt(), 0xFF0F766E.toInt(), 0xFF0369A1.toInt()),
        0x7722D3EE, 0x6634D399,
        0xFFFFFFFF.toInt(), 0xCCCCFBF1.toInt(), 0xFFA7F3D0.toInt(), 0x24FFFFFF,
    ),
    MINT(
        "mint",
        intArrayOf(0xFFF0FDF4.toInt(), 0xFFDCFCE7.toInt(), 0xFFCCFBF1.toInt()),
        0x9986EFAC.toInt(), 0x7767E8F9,
        0xFF052E16.toInt(), 0xB3166534.toInt(), 0xFF059669.toInt(), 0x14052E16,
    ),
    PAPER(
        "paper",
        intArrayOf(0xFFFFFFFF.toInt(), 0xFFF8FAFC.toInt(), 0xFFF1F5F9.toInt()),
        0x55C7D2FE, 0x40A5F3FC,
        0xFF0F172A.toInt(), 0xB3475569.toInt(), 0xFF4F46E5.toInt(), 0x0F0F172A,
    );

    /** True when the card's first gradient stop is a light color. */
    val light: Boolean get() = Color.luminance(bg[0]) > 0.5f

    companion object {
        /**
         * A null or unmatched id falls back to AURORA, so callers always get a palette.
         */
        fun of(id: String?): WidgetTheme = entries.firstOrNull { it.id == id } ?: AURORA
    }
}
