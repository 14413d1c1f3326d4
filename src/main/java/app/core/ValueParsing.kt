/*
 * Internal wrappers that pass their arguments unchanged to ValueDefaults and ValueParsers. Package
 * code calls these top-level functions, and each parse function forwards the caller's default as
 * given.
 */
package app.core

internal fun getDefaultInt(): Int = ValueDefaults.defaultInt()

internal fun parseIntOrDefault(
    value: String,
    radix: Int,
    range: Int,
    defaultValue: Int,
): Int = ValueParsers.parseInt(value, radix, range, defaultValue)

/**
 * Radix and range are Long here, unlike the Int variant.
 */
internal fun parseLongOrDefault(
    value: String,
    radix: Long,
    range: Long,
    defaultValue: Long,
): Long = ValueParsers.parseLong(value, radix, range, defaultValue)

internal fun normalizeString(value: String): String = ValueDefaults.normalize(value)

internal fun parseStringOrDefault(
    value: String,
    defaultValue: String,
): String = ValueParsers.parseString(value, defaultValue)

internal fun parseBooleanOrDefault(
    value: String,
    defaultValue: Boolean,
): Boolean = ValueParsers.parseBoolean(value, defaultValue)
