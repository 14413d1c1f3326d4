package app.core
import androidx.credentials.exceptions.domerrors.DomError

/**
 * Passes the constant TYPE_ABORT_ERROR string to the CredentialError constructor.
 */
class AbortErrorType : DomError(TYPE_ABORT_ERROR) {
    companion object {
        /** A stable string for this class. */
        const val TYPE_ABORT_ERROR = "androidx.credentials.TYPE_ABORT_ERROR"
    }
}
