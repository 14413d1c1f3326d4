package app.core

import kotlin.coroutines.Continuation

public val Any.classSimpleName: String get() = this::class.java.simpleName

internal val Any.hexAddress: String
    get() = Integer.toHexString(System.identityHashCode(this))

/**
 * ContinuationWithCache supplies its own text. Any other continuation gets its identity hash
 * appended.
 */
internal fun Continuation<*>.debugString(): String {
    if (this is ContinuationWithCache<*>) {
        return this.toString()
    }
    // toString() of an arbitrary continuation may throw; fall back to the class name.
    return try {
        "$this@$hexAddress"
    } catch (t: Throwable) {
        this::class.java.name + "@" + this.hexAddress
    }
}
