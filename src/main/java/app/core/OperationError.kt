package app.core

/**
 * Credential error whose type is always the fixed operation-error string.
 */
public class OperationError : CredentialError("androidx.credentials.TYPE_OPERATION_ERROR") {
    public companion object
}
