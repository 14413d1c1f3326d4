/*
 * Defines a credentials DOM error whose type string marks an unsupported credential type.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class CredentialNotSupportedException : DomError(TYPE_NOT_SUPPORTED_ERROR) {

    companion object {
        const val TYPE_NOT_SUPPORTED_ERROR = "androidx.credentials.TYPE_NOT_SUPPORTED_ERROR"
    }
}
