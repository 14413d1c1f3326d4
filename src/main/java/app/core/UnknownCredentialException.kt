/*
 * A DomError carrying the fixed unknown-error type string declared in its companion.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

public class UnknownCredentialException : DomError(
    TYPE_UNKNOWN_ERROR,
) {
    public companion object {
        public const val TYPE_UNKNOWN_ERROR: String = "androidx.credentials.TYPE_UNKNOWN_ERROR"
    }
}
