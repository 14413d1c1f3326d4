package app.core

import kotlinx.coroutines.Deferred

/**
 * Awaits all deferreds in this collection and returns their results.
 */
public suspend fun <T> Collection<Deferred<T>>.awaitAll(): List<T> {
    // Empty input returns at once without creating an awaiter.
    if (isEmpty()) return emptyList()

    // Copied into an array because the awaiter takes an array.
    return DeferredAwaiter(toTypedArray<Deferred<T>>()).await()
}

/**
 * Awaits all deferreds in this array and returns their results.
 */
public suspend fun <T> Array<out Deferred<T>>.awaitAll(): List<T> {
    if (isEmpty()) return emptyList()

    return DeferredAwaiter(this).await()
}
