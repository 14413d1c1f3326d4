/*
 * A DOM error for credential requests whose type is the TYPE_NAMESPACE_ERROR string.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class CredentialNamespaceError : DomError(TYPE_NAMESPACE_ERROR) {
  companion object {
    const val TYPE_NAMESPACE_ERROR: String = "androidx.credentials.TYPE_NAMESPACE_ERROR"
  }
}
