package app.core

/**
 * Passes the constant TYPE_ABORT_ERROR string to the CredentialError constructor.
 */
class AbortErrorType : CredentialError(TYPE_ABORT_ERROR) {
    companion object {
        /** A stable string for this class. */
        const val TYPE_ABORT_ERROR = "androidx.credentials.TYPE_ABORT_ERROR"
    }
}
