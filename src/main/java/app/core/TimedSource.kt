/*
 * Adds to AwaitableSource a timed read returning a nullable String.
 */
package app.core

interface TimedSource : AwaitableSource {
    fun readWithTimeout(timeout: Long): String?
}
