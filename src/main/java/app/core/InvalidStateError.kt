package app.core

import app.core.tz1

class InvalidStateError : tz1(TYPE) {
    companion object { const val TYPE = "androidx.credentials.TYPE_INVALID_STATE_ERROR" }
}
