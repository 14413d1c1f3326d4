package app.core
import androidx.credentials.exceptions.domerrors.DomError

/**
 * Passes the constant TYPE_NOT_ALLOWED_ERROR string to the CredentialError constructor.
 */
class NotAllowedErrorType : DomError(TYPE_NOT_ALLOWED_ERROR) {
    companion object {
        /** A stable string for this class. */
        const val TYPE_NOT_ALLOWED_ERROR = "androidx.credentials.TYPE_NOT_ALLOWED_ERROR"
    }
}
