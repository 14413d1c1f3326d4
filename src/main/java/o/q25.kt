package o

/**
 * The credential error type string is fixed; only the message varies.
 */
class q25(errorMessage: CharSequence) :
    vv2(
        "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
        errorMessage,
    ) {
    companion object
}
