/*
 * Builds a CancellationException that has a cause, which its one-argument constructor cannot set.
 */
package app.core

import java.util.concurrent.CancellationException

@Suppress("NOTHING_TO_INLINE")
internal inline fun CancellationException(
    message: String?, cause: Throwable?,
): CancellationException = CancellationException(message).apply { initCause(cause) }
