/*
 * When run, resumes the stored continuation with Unit using the stored dispatcher.
 */
package app.core

class DispatchedResume(
    private val dispatcher: IoDispatcher,
    private val continuation: CancellableContinuation<Unit>
) : Runnable {
    override fun run() {
        continuation.resumeIn(dispatcher, Unit)
    }
}
