package app.core

/** A [CancelHandler] adapter for a [Disposable] handle. */
internal class DisposeOnCancelHandler(private val handle: Disposable) : CancelHandler {
    /**
     * Disposes the handle for any cancel cause, including a null one.
     */
    override fun invoke(cause: Throwable?) { handle.dispose() }
    override fun toString() = "DisposeOnCancel[$handle]"
}
