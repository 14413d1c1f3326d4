/*
 * A credential DOM error whose type is the TYPE string below.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class CredentialDataError : DomError(TYPE) {

    companion object {
        const val TYPE = "androidx.credentials.TYPE_DATA_ERROR"
    }
}
