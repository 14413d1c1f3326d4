package app.core

/**
 * Always reports the fixed TYPE_NOT_SUPPORTED_ERROR string as its type.
 */
class CredentialNotSupportedException : CredentialError(TYPE_NOT_SUPPORTED_ERROR) {

    companion object {
        const val TYPE_NOT_SUPPORTED_ERROR = "androidx.credentials.TYPE_NOT_SUPPORTED_ERROR"
    }
}
