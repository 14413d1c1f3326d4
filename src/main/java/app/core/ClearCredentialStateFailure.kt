/*
 * Failure raised for an unknown credential-clearing error; it passes the fixed TYPE string and the
 * message to TypedException.
 */
package app.core

class ClearCredentialStateFailure(
  errorMessage: CharSequence?
) : TypedException(TYPE, errorMessage) {

  public companion object {
    public const val TYPE: String = "android.credentials.ClearCredentialStateException.TYPE_UNKNOWN"
  }
}
