package app.core


/**
 * Thrown when creating a credential was interrupted.
 */
class CredentialInterruptedException(errorMessage: CharSequence?) :
    TypedException(TYPE_INTERRUPTED, errorMessage) {

    /**
     * Passed to the superclass as the type, so the exact string matters.
     */
    companion object {
        /** Error type reported by this exception. */
        const val TYPE_INTERRUPTED = "android.credentials.CreateCredentialException.TYPE_INTERRUPTED"
    }
}
