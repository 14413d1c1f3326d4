package app.core

import java.util.concurrent.CancellationException

/**
 * A cancellation that carries an integer reason code.
 */
class ReasonedCancellation(
    val reason: Int
) : CancellationException()
