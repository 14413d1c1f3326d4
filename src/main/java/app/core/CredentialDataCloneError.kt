/*
 * Defines a DomError subclass that passes its fixed data-clone TYPE string to the superclass
 * constructor.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class CredentialDataCloneError : DomError(TYPE) {
  companion object {
    const val TYPE: String = "androidx.credentials.TYPE_DATA_CLONE_ERROR"
  }
}
