/*
 * Reads and writes share one map: get casts the stored value to the key's type, asMap hands out a
 * copy, and changes go through set or putAll.
 */
package app.core

/** Preferences that can be changed until they are frozen; what DataStore.edit hands the caller. */
class MutablePreferences(
    private val preferencesMap: MutableMap<Preferences.Key<*>, Any?> = mutableMapOf(),
    startFrozen: Boolean = false,
) : Preferences() {
    private var frozen = startFrozen

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: Key<T>): T? = preferencesMap[key] as T?

    override fun asMap(): Map<Key<*>, Any?> = preferencesMap.toMap()

    /**
     * A null value removes the key instead of storing null; a map created frozen refuses every
     * change.
     */
    operator fun <T> set(key: Key<T>, value: T?) {
        check(!frozen) { "Do mutate preferences once returned to DataStore." }
        if (value == null) preferencesMap.remove(key) else preferencesMap[key] = value
    }

    fun putAll(vararg pairs: Preferences.Pair<*>) {
        check(!frozen) { "Do mutate preferences once returned to DataStore." }
        pairs.forEach { preferencesMap[it.key] = it.value }
    }
}
