package app.core

import kotlin.coroutines.CoroutineContext

/** Coroutine that hands its unhandled exceptions to the context's exception handling. */
open class StandardJobCoroutine(parentContext: CoroutineContext, active: Boolean) : AbstractCoroutine<Unit>(parentContext, true, active) {
    /**
     * The exception is passed to the context's handling and reported as handled.
     */
    override fun handleException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        return true
    }
}
