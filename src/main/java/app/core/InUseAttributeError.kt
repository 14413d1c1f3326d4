/*
 * A DomError fixed to one type string, with no other state.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class InUseAttributeError : DomError("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR") {
    companion object {
    }
}
