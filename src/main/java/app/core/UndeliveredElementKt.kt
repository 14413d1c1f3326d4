@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package app.core
import kotlinx.coroutines.handleCoroutineException

import kotlin.coroutines.CoroutineContext

/**
 * Calls [callUndeliveredElementCatching] and hands the exception it returns, if any, to the
 * exception handling of [context].
 */
internal fun <E> ((E) -> Unit).callUndeliveredElement(element: E, context: CoroutineContext) {
    callUndeliveredElementCatching(element)?.let { ex ->
        handleCoroutineException(context, ex)
    }
}

/**
 * Calls the undelivered element handling block and catches and returns any
 * exception thrown by this block. If [undeliveredElementException] is not null and not already
 * caused by that exception, it is used as the target of exception suppression, otherwise a new
 * [UndeliveredElementHandlerException] is allocated to wrap the exception.
 */
internal fun <E> ((E) -> Unit).callUndeliveredElementCatching(element: E, undeliveredElementException: UndeliveredElementHandlerException? = null): UndeliveredElementHandlerException? =
    try {
        invoke(element)
        // If the block succeeds, the exception passed in (possibly null) is returned unchanged so
        // that earlier failures still surface.
        undeliveredElementException
    } catch (e: Throwable) {
        // When e is already the wrapper's cause it is wrapped anew rather than added to that
        // wrapper a second time.
        if (undeliveredElementException == null || undeliveredElementException.cause === e) {
            UndeliveredElementHandlerException("Exception in undelivered element handler for $element", e)
        } else {
            // Later failures are attached as suppressed to the first wrapper, so one exception
            // reports them all.
            undeliveredElementException.addSuppressed(e)
            undeliveredElementException
        }
    }
