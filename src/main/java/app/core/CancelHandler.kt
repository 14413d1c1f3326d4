package app.core

sealed interface CancelHandler : Removable {
  /** Called with the cause of the cancellation, if any. */
  fun invoke(cause: Throwable?)

  /** Handler for user-specified cancellation operations. */
  class UserSuppliedHandler(val handler: (e: Throwable?) -> Unit) : CancelHandler {
    override fun invoke(cause: Throwable?) = handler(cause)

    override fun toString() = "CancelHandler.UserSupplied[${handler.classSimpleName}@$hexAddress]"
  }
}
