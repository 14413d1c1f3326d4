package app.core

import android.os.OutcomeReceiver
import kotlin.coroutines.Continuation

/**
 * Adapts this continuation to the callback-based [OutcomeReceiver] API.
 */
fun <R, E : Throwable> Continuation<R>.toOutcomeReceiver(): OutcomeReceiver<R, E> =
    ContinuationOutcomeReceiver(this)
