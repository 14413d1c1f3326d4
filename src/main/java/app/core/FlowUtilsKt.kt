/*
 * Checks that parallelism is at least one, and names a dispatcher when a name is given.
 */
package app.core

internal fun Int.checkParallelism() = require(this >= 1) { "Expected positive parallelism level, but got $this" }

public fun CoroutineDispatcher.named(name: String?): CoroutineDispatcher =
    name?.let { NamedDispatcher(this, it) } ?: this
