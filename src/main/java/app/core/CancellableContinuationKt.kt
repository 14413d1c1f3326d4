package app.core

import kotlin.coroutines.Continuation

/**
 * Adapts a DisposableHandle to the handler overload.
 */
public fun CancellableContinuation<*>.invokeOnCancellation(handle: DisposableHandle): Unit =
    invokeOnCancellation(handler = DisposeOnCancelHandler(handle))

@PublishedApi
internal fun <T> getOrCreateCancellableContinuation(delegate: Continuation<T>): CancellableContinuationImpl<T> {
    // If used outside of our dispatcher
    if (delegate !is DispatchedContinuation<T>) {
        return CancellableContinuationImpl(delegate, 1)
    }
    // Try to reuse the continuation held by the dispatched continuation
    val cancellable: CancellableContinuationImpl<T>? = delegate.claimReusableCancellableContinuation()
    // A claimed continuation is reused only if its state from the earlier use can be reset.
    // Otherwise a new one is created.
    if (cancellable != null && cancellable.resetStateReusable()) {
        return cancellable
    }
    /*
     * Main conditions of using reusable continuation are not satisfied,
     * so we are creating new cc
     */
    return CancellableContinuationImpl(delegate, 2)
}

internal fun <T> CancellableContinuation<T>.invokeOnCancellation(handler: CancelHandler) {
    // Only CancellableContinuationImpl is supported. Any other implementation throws
    // UnsupportedOperationException.
    if (this !is CancellableContinuationImpl<*>) {
        throw UnsupportedOperationException("third-party implementation of CancellableContinuation is not supported")
    }
    invokeOnCancellationImpl(handler)
}
