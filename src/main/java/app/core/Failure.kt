/*
 * Wraps the throwable that ended an operation as a failed DataState.
 */
package app.core

public class Failure<T : Any> internal constructor(
    public val finalException: Throwable
) : DataState<T>()
