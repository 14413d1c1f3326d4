/*
 * Inline wrappers that forward directly to CommonUtils.
 */
package app.core

/**
 * At least four values are required; any extra values are spread after them into the same call.
 */
inline fun hashAll(
    value1: Any?,
    value2: Any?,
    value3: Any?,
    value4: Any?,
    vararg others: Any?
): Int = CommonUtils.hashAll(value1, value2, value3, value4, *others)

inline fun equalsSafe(a: Any?, b: Any?): Boolean = CommonUtils.equalsSafe(a, b)

inline fun <T> withPrefix(prefix: String, list: List<T>): List<T> = CommonUtils.withPrefix(prefix, list)

/**
 * Takes no arguments; T is fixed by the call site's expected type.
 */
inline fun <T> toList(): List<T> = CommonUtils.emptyList()

inline fun normalize(text: String): String = CommonUtils.normalizeText(text)

inline fun joinStrings(list: List<String>): String = CommonUtils.joinStrings(list)
