package app.core

/**
 * The type string passed to CredentialError identifies this error kind.
 */
class CredentialNamespaceError : CredentialError(TYPE_NAMESPACE_ERROR) {
  companion object {
    const val TYPE_NAMESPACE_ERROR: String = "androidx.credentials.TYPE_NAMESPACE_ERROR"
  }
}
