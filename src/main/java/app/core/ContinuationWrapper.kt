/*
 * Wraps a continuation so it resumes through uCont but reports a different context. Stack walking
 * passes to uCont when it is a frame, and this wrapper adds no element of its own.
 */
package app.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

class ContinuationWrapper<T>(
    uCont: Continuation<T>,
    override val context: CoroutineContext
) : Continuation<T> by uCont, CoroutineStackFrame {
    override val callerFrame = uCont as? CoroutineStackFrame
    override fun getStackTraceElement(): StackTraceElement? = null
}
