/*
 * Wraps a CompletionHandler as a JobNode, passing each invoke's cause straight to it.
 */
package app.core

class InvokeOnCancel(
    @JvmField val handler: CompletionHandler
) : JobNode() {
    override val isHandlerHandled: Boolean get() = false

    override fun invoke(cause: Throwable?) {
        handler.invoke(cause)
    }
}
