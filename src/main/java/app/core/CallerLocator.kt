/*
 * Hands a fresh Exception's stack trace and Logger's simple class name to
 * StackTraceUtils.callerOf, returning its frame.
 */
package app.core

class CallerLocator {
    fun findCaller(): StackTraceElement {
        val exception = Exception()
        val callerClassName = Logger::class.java.simpleName
        val result = StackTraceUtils.callerOf(exception, callerClassName)

        return result
    }
}
