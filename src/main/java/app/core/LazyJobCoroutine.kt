package app.core

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * Coroutine that only lazily starts execution of the body.
 */
class LazyJobCoroutine(parentContext: CoroutineContext, block: suspend CoroutineScope.() -> Unit)
    : StandardJobCoroutine(parentContext, active=false) {
    /**
     * Continuation of the body, resumed when the coroutine starts.
     */
    private val continuation = block.createCoroutineUnintercepted(this, this)

    /**
     * Starts the body when the coroutine is started.
     */
    override fun onStart() {
        // The body is created but not run at construction with active=false, and it first runs
        // when start triggers this resume.
        resumeIntercepted(continuation, this)
    }
}
