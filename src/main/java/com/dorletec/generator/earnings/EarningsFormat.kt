package com.dorletec.generator.earnings

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Money/number presentation. Money arrives in integer micros of a currency;
 * this converts to major units and formats with the given locale and that
 * currency's own symbol/decimals, and can compact-format big values ("$4.2K").
 */
object EarningsFormat {

    /** ISO-4217 → minor-unit decimals is read from the JDK; we only round/format. */
    fun money(
        micros: Long,
        currency: String,
        compact: Boolean = false,
        locale: Locale = Locale.getDefault(),
    ): String {
        // Micros are millionths of a major unit, so 4_200_000 micros becomes 4.2.
        val major = micros / 1_000_000.0
        val fmt = NumberFormat.getCurrencyInstance(locale).apply {
            try {
                // An unknown currency code keeps the locale's default currency instead of failing
                // the whole format.
                this.currency = Currency.getInstance(currency)
            } catch (_: Exception) {
            }
            roundingMode = RoundingMode.HALF_UP
        }
        // Compact form starts at 10,000 major units. For example, 12_345.0 / 1_000 = 12.345, which
        // rounds HALF_UP to one decimal and gets "K" appended, giving "$12.3K".
        if (compact && abs(major) >= 10_000.0) {
            val (div, suffix) = when {
                abs(major) >= 1_000_000_000.0 -> 1_000_000_000.0 to "B"
                abs(major) >= 1_000_000.0 -> 1_000_000.0 to "M"
                else -> 1_000.0 to "K"
            }
            val n = major / div
            fmt.minimumFractionDigits = 0
            fmt.maximumFractionDigits = 1
            return fmt.format(n) + suffix
        }
        // Decimals follow the currency, such as 0 for JPY and 2 for USD. Unknown codes fall back
        // to 2. The JDK reports -1 for pseudo-currencies, so the value is floored at 0.
        val digits = (try {
            Currency.getInstance(currency).defaultFractionDigits
        } catch (_: Exception) {
            2
        }).coerceAtLeast(0)
        fmt.minimumFractionDigits = digits
        fmt.maximumFractionDigits = digits
        return fmt.format(major)
    }

    /** Integer with grouping, or compact "12.3K"/"38.9M" when large. */
    fun count(n: Long, locale: Locale = Locale.getDefault()): String = when {
        // For example, 38_912_000 gives "38.9M" and 12_345 gives "12.3K". Negative values fall
        // through to plain grouping.
        n >= 1_000_000 -> String.format(locale, "%.1fM", n / 1_000_000.0)
        n >= 10_000 -> String.format(locale, "%.1fK", n / 1_000.0)
        else -> NumberFormat.getIntegerInstance(locale).format(n)
    }

    /**
     * v is a fraction, so 0.123 gives "12.3%".
     */
    fun percent(v: Double, locale: Locale = Locale.getDefault()): String =
        NumberFormat.getPercentInstance(locale).apply { maximumFractionDigits = 1 }.format(v)

    /** UPPERCASE metric labels ("TOTAL EARNINGS"), keeping "eCPM" as written. */
    fun caps(label: String, locale: Locale = Locale.getDefault()): String =
        label.uppercase(locale).replace("ECPM", "eCPM")

    /** ISO-3166 alpha-2 → "🇺🇸 United States"; any other code is returned unchanged. */
    fun country(code: String, locale: Locale = Locale.getDefault()): String {
        val a2 = code.uppercase(Locale.ROOT)
        // Anything that is not exactly two ASCII letters is returned in its original casing.
        if (a2.length != 2 || a2.any { it !in 'A'..'Z' }) return code
        // Each letter maps to a regional-indicator symbol ('A' to U+1F1E6). These lie outside the
        // BMP, so toChars yields a surrogate pair, and two of them render as one flag.
        val flag = a2.map { Character.toChars(0x1F1E6 - 'A'.code + it.code).concatToString() }
            .joinToString("")
        // An unknown region can display as blank, in which case the code itself is shown.
        val name = Locale("", a2).getDisplayCountry(locale).ifBlank { a2 }
        return "$flag $name"
    }

    /** Proportion part/whole capped at 1, 0 when the whole is not positive. */
    fun shareOf(part: Long, whole: Long): Float =
        if (whole <= 0) 0f else min(1f, part.toFloat() / whole.toFloat())
}
