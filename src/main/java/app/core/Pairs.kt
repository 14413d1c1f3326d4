/*
 * Builds preferences objects: a frozen one with nothing added, or a mutable one filled from pairs.
 */
package app.core


fun createAttributes(): Preferences {
    return MutablePreferences(startFrozen = true)
}

fun attributesOf(vararg pairs: Preferences.Pair<*>): MutablePreferences {
    return MutablePreferences(startFrozen = false).apply { putAll(*pairs) }
}
