package app.core

/**
 * The type string is fixed, so every instance reports the same error type.
 */
class InUseAttributeError : CredentialError("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR") {
    companion object {
    }
}
