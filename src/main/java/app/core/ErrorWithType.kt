package app.core

/**
 * An error that provides a [type] for classification.
 *
 * Has reference equality so that errors can be distinguished from each other.
 *
 * @param type a non-empty String representing the error type
 * @param errorMessage an optional helper message for debugging
 *
 * @throws IllegalArgumentException In case [type] is empty.
 */
internal open class ErrorWithType(
  override val type: String,
  errorMessage: CharSequence?,
) : TypedException(type, errorMessage) {
  /**
   * Runs after ErrorBase already received the type, yet still rejects an empty one.
   */
  init {
    require(type.isNotEmpty()) { "type must not be empty" }
  }

  companion object
}
