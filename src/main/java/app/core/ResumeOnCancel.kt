package app.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes [continuation] with the job's final state once the job completes. */
class ResumeOnCancel<T>(
    private val continuation: AwaitContinuation<T>,
) : CompletionNode() {

    override val isCancellable: Boolean get() = false

    @Suppress("UNCHECKED_CAST")
    override fun onCancellation(cause: Throwable) {
        // A failed job resumes the caller with its cause; any other final state is unboxed and
        // returned as the value.
        val state = job.state
        if (state is FailedCompletion) continuation.resumeWithException(state.cause)
        else continuation.resume(unboxState(state) as T)
    }
}
