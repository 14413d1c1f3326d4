package app.core

import kotlin.coroutines.CoroutineContext

/**
 * Completed state of a cancellable continuation.
 */
internal data class CompletedContinuation<R>(
    @JvmField val result: R,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable, result: R, context: CoroutineContext) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    /**
     * True only when a cancellation cause has been recorded.
     */
    val hasCancelCause get() = cancelCause != null

    /** Lets [cont] invoke the cancel handler and the onCancellation callback, if set. */
    fun dispatchCancellation(cont: CancellableContinuation2<*>, cause: Throwable?) {
        // The cancel handler runs before onCancellation, and each is skipped when null.
        cancelHandler?.let { cont.callCancelHandler(it, cause) }
        onCancellation?.let { cont.callOnCancellation(it, cause, result) }
    }
}
