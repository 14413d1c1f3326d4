package app.core

import android.os.OutcomeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes [continuation] with the first result or error the callback API delivers; later ones are dropped. */
class ContinuationOutcomeReceiver<R, E : Throwable>(
    private val continuation: Continuation<R>,
) : OutcomeReceiver<R, E>, AtomicBoolean(false) {
    override fun onResult(result: R) {
        if (compareAndSet(false, true)) continuation.resume(result)
    }

    override fun onError(error: E) {
        if (compareAndSet(false, true)) continuation.resumeWithException(error)
    }

    override fun toString() = "ContinuationOutcomeReceiver(outcomeReceived = ${get()})"
}
