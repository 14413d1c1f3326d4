package app.core

/**
 * A credential error that carries only its fixed timeout type string.
 */
class CredentialTimeoutError : CredentialError(
    type = "androidx.credentials.TYPE_TIMEOUT_ERROR",
) {
    companion object
}
