package app.core

/**
 * The type string is fixed, so every instance reports the same error type.
 */
class ReadOnlyError : CredentialError("androidx.credentials.TYPE_READ_ONLY_ERROR") {
    companion object {
    }
}
