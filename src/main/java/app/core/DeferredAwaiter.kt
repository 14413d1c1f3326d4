package app.core

import kotlinx.coroutines.Deferred

/** Waits for every one of [deferreds] and gives their values in order; the first failure cancels the wait. */
class DeferredAwaiter<T>(private val deferreds: Array<out Deferred<T>>) {
    suspend fun await(): List<T> = kotlinx.coroutines.awaitAll(*deferreds)
}
