/*
 * Wraps a flow in a DistinctFlow keyed by each value itself and compared with ==, unless it is a
 * StateFlow.
 */
package app.core

public fun <T> Flow<T>.distinct(): Flow<T> = when (this) {
    // A StateFlow is returned unchanged.
    is StateFlow<*> -> this
    else -> distinctBy(IDENTITY, AREEQUIVALENT)
}

private val IDENTITY: (Any?) -> Any? = { it }

private val AREEQUIVALENT: (Any?, Any?) -> Boolean = { a, b -> a == b }

@Suppress("UNCHECKED_CAST")
private fun <T> Flow<T>.distinctBy(
    keySelector: (T) -> Any?,
    areEquivalent: (Any?, Any?) -> Boolean
): Flow<T> {
    when (this) {
        is DistinctFlow<*> -> {
            // Comparing the lambdas by reference means a repeated distinct() returns the existing
            // wrapper instead of nesting another.
            if (this.keySelector === keySelector && this.areEquivalent === areEquivalent) {
                return this as Flow<T>
            }
        }
    }
    return DistinctFlow(this, keySelector, areEquivalent)
}
