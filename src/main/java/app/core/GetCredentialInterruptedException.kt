/*
 * Exception with a fixed interrupted-type string and an optional, nullable message.
 */
package app.core

class GetCredentialInterruptedException

constructor(errorMessage: CharSequence?) :
        TypedException("android.credentials.GetCredentialException.TYPE_INTERRUPTED", errorMessage) {
    companion object {
    }
}
