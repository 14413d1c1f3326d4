@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package app.core
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.AbstractCoroutine

import kotlin.coroutines.CoroutineContext

/** Coroutine that hands its unhandled exceptions to the context's exception handling. */
open class StandardJobCoroutine(parentContext: CoroutineContext, active: Boolean) : AbstractCoroutine<Unit>(parentContext, true, active) {
    /**
     * The exception is passed to the context's handling and reported as handled.
     */
    override fun handleJobException(exception: Throwable): Boolean {
        handleCoroutineException(context, exception)
        return true
    }
}
