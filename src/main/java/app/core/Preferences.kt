/*
 * An abstract typed key-value view whose entries come from asMap. Both conversions copy that map
 * into a new MutablePreferences and differ only in the boolean they pass.
 */
package app.core

abstract class Preferences {

    fun toMutablePreferences(): MutablePreferences {
        return MutablePreferences(asMap().toMutableMap(), false)
    }

    fun toPreferences(): Preferences {
        return MutablePreferences(asMap().toMutableMap(), true)
    }

    abstract operator fun <T> get(key: Key<T>): T?
    abstract fun asMap(): Map<Key<*>, Any?>

    class Key<T>(val name: String) {
        // Equality and hash use only the name, so keys with the same name but a different T match.
        override fun equals(other: Any?): Boolean {
            return when (other) {
                is Key<*> -> name == other.name
                else -> false
            }
        }

        override fun hashCode(): Int {
            return name.hashCode()
        }

        override fun toString(): String {
            return name
        }
    }

    class Entry<T> {
        var key: Key<T>? = null
            private set

        var value: T? = null
            private set
    }

    /** A key with the value to store under it, as given to MutablePreferences.putAll. */
    class Pair<T>(val key: Key<T>, val value: T)
}
