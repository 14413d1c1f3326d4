/*
 * Defines a credentials DomError whose type string is the TYPE constant.
 */
package app.core

import androidx.credentials.exceptions.domerrors.DomError

class InvalidStateError : DomError(TYPE) {
    companion object { const val TYPE = "androidx.credentials.TYPE_INVALID_STATE_ERROR" }
}
