package app.core

import kotlin.math.pow

/** Colour helpers for push notifications and in-app messages: parsing, contrast and tints (ARGB ints). */
object ColorMath {

    /** Fallback colours of an in-app message: accent, light surface, dark ink. */
    data class Scheme(val accent: Int, val surface: Int, val ink: Int) {
        companion object {
            val DEFAULT = Scheme(accent = 0xFF1A73E8.toInt(), surface = 0xFFFFFFFF.toInt(), ink = 0xFF111827.toInt())
        }
    }

    private const val DARK_INK = 0xFF111827.toInt()
    private const val LIGHT_INK = 0xFFFFFFFF.toInt()

    /** "#RGB", "#RRGGBB" or "#AARRGGBB" (the # optional); null for anything else. */
    fun parseHexColor(hex: String?): Int? {
        val h = hex?.trim()?.removePrefix("#") ?: return null
        if (!h.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return when (h.length) {
            3 -> (0xFF000000.toInt()) or h.map { "$it$it" }.joinToString("").toInt(16)
            6 -> (0xFF000000.toInt()) or h.toInt(16)
            8 -> h.toLong(16).toInt()
            else -> null
        }
    }

    /** WCAG relative luminance, 0 (black) to 1 (white). */
    fun luminance(color: Int): Double {
        fun ch(v: Int): Double {
            val s = v / 255.0
            return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * ch((color shr 16) and 0xFF) + 0.7152 * ch((color shr 8) and 0xFF) + 0.0722 * ch(color and 0xFF)
    }

    /** WCAG contrast ratio, 1 to 21. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a); val lb = luminance(b)
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** Dark or white ink, whichever reads better on [fill]. */
    fun inkOn(fill: Int): Int = if (contrast(DARK_INK, fill) >= contrast(LIGHT_INK, fill)) DARK_INK else LIGHT_INK

    /** Text colour on a filled accent surface. */
    fun onColor(color: Int): Int = inkOn(color)

    /** [accent] when it reads on [background] (contrast ≥ 3); otherwise null. */
    fun readableAccent(accent: Int, background: Int): Int? = accent.takeIf { contrast(it, background) >= 3.0 }

    /** [accent] moved toward black or white in steps until it reads on [background]. */
    fun accentOn(accent: Int, background: Int): Int {
        var c = accent
        val target = if (luminance(background) > 0.5) 0xFF000000.toInt() else LIGHT_INK
        repeat(10) {
            if (contrast(c, background) >= 3.0) return c
            c = mix(c, target, 0.15)
        }
        return c
    }

    /** [foreground] when it reads on [background]; otherwise [fallback]. */
    fun blend(foreground: Int, background: Int, fallback: Int): Int =
        if (contrast(foreground, background) >= 3.0) foreground else fallback

    /** 20 % darker, same alpha. */
    fun darken(color: Int): Int = mix(color, 0xFF000000.toInt(), 0.2)

    /** [base] tinted with [color] by [amount] (0..1): a light wash of the colour on the base. */
    fun tint(color: Int, base: Int, amount: Double): Int = mix(base, color, amount)

    /** A tonal fill from the accent that stays distinct from the surface. */
    fun pickContrast(accent: Int, surface: Int, night: Boolean): Int = tint(accent, surface, if (night) 0.24 else 0.14)

    /** A distinct colour per index (cycles through a fixed set). */
    fun glyphForIndex(index: Int): Int = GLYPHS[Math.floorMod(index, GLYPHS.size)]

    private val GLYPHS = intArrayOf(
        0xFFF59E0B.toInt(), 0xFF10B981.toInt(), 0xFF3B82F6.toInt(), 0xFFEF4444.toInt(),
        0xFF8B5CF6.toInt(), 0xFFEC4899.toInt(), 0xFF14B8A6.toInt(), 0xFFF97316.toInt(),
    )

    /** Linear mix of [from] toward [to] by [t], alpha kept from [from]. */
    private fun mix(from: Int, to: Int, t: Double): Int {
        fun ch(shift: Int): Int {
            val a = (from shr shift) and 0xFF; val b = (to shr shift) and 0xFF
            return (a + (b - a) * t).toInt().coerceIn(0, 255)
        }
        return (from and 0xFF000000.toInt()) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
}
