package app.core

/**
 * Creates a [CompletableDeferred] that is already completed with the given [value].
 */
public fun <T> completedDeferred(value: T): CompletableDeferred<T> =
    CompletableDeferredImpl<T>(null).apply { complete(value) }

/**
 * Creates a new [CompletableDeferred] with an optional [parent] job.
 */
public fun <T> CompletableDeferred(parent: Job? = null): CompletableDeferred<T> = CompletableDeferredImpl<T>(parent)

/**
 * Completes this deferred instance with the given [result] as the result in case of success
 * or completes this deferred instance exceptionally with the error from [result] in case of failure.
 */
public fun <T> CompletableDeferred<T>.completeWithResult(result: Result<T>): Boolean =
    result.fold({ complete(it) }, { completeExceptionally(it) })
