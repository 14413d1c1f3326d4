/*
 * Models a credential opt-out as a DomError by passing the companion's type constant to the
 * DomError constructor.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

/**
 * Error for opt-out of credentials.
 */
internal class CredentialOptOutError : DomError(TYPE_OPT_OUT_ERROR) {
    companion object {
        const val TYPE_OPT_OUT_ERROR = "androidx.credentials.TYPE_OPT_OUT_ERROR"
    }
}
