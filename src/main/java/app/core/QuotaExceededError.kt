package app.core

/** Error of type quota exceeded. */
class QuotaExceededError(
) : CredentialError(
    type = "androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR",
) {
    /**
     * An empty companion allows extensions on QuotaExceededError.Companion.
     */
    companion object {
    }
}
