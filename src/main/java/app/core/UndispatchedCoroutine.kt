package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Coroutine that hands its result back to the wrapped [continuation] through the
 * continuation's interceptor, from both [afterCompletion] and [afterResume].
 */
internal open class UndispatchedCoroutine<in T>(
    context: CoroutineContext,
    uCont: Continuation<T>
) : AbstractCoroutine<T>(context, true, true), CoroutineStackFrame {
    @JvmField
    public val continuation: Continuation<T> = uCont

    /**
     * Runs in the completing thread and dispatches the resume to the continuation's context.
     */
    override fun afterCompletion(state: Any?) {
        // Resume the wrapped continuation through its interceptor with the recovered result.
        continuation.intercepted().resumeCancellableWith(ResultUtils.recover(state, continuation))
    }

    /**
     * Empty hook that subclasses may override.
     */
    public open fun onCancellation() { }

    // ---- CoroutineStackFrame ----
    // Forward callerFrame to the wrapped continuation if it is itself a frame.
    final override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    /**
     * Adds no stack trace element of its own.
     */
    final override fun getStackTraceElement(): StackTraceElement? = null

    final override fun isScoped(): Boolean = true

    /**
     * intercepted() makes the continuation's own dispatcher run the resume, and the cancellable
     * variant honours cancellation.
     */
    override fun afterResume(state: Any?) {
        // Resume the wrapped continuation through its interceptor.
        continuation.intercepted().resumeCancellableWith(ResultUtils.recover(state, continuation))
    }
}
