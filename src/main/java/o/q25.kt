/*
 * Typed exception that carries the platform's no-credential error type string and a message.
 */
package o
import app.core.TypedException

class q25(errorMessage: CharSequence) :
    TypedException(
        "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
        errorMessage,
    ) {
    companion object
}
