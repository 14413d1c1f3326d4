/*
 * Coroutine context element, found through its companion Key, that is given an exception together
 * with the coroutine context it arose in.
 */
package app.core

import java.lang.reflect.InvocationTargetException
import kotlin.coroutines.CoroutineContext

public interface ExceptionHandler : CoroutineContext.Element {
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    public fun handleException(context: CoroutineContext, exception: Throwable)

    public companion object Key : CoroutineContext.Key<ExceptionHandler>
}
