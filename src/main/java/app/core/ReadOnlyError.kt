/*
 * A DomError fixed to one type string, with no other state.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class ReadOnlyError : DomError("androidx.credentials.TYPE_READ_ONLY_ERROR") {
    companion object {
    }
}
