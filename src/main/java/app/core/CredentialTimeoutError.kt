/*
 * Credentials DOM error carrying the timeout type string, with no other behaviour.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

class CredentialTimeoutError : DomError(
    type = "androidx.credentials.TYPE_TIMEOUT_ERROR",
) {
    companion object
}
