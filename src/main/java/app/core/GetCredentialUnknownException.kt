package app.core


/** Unknown credential retrieval exception thrown when a credential retrieval is attempted but unknown error occurs. */
/**
 * Constructs a [GetCredentialUnknownException].
 *
 * @param errorMessage the error message to be returned when getting this exception
 */
public class GetCredentialUnknownException public constructor(errorMessage: CharSequence?) :
    TypedException(
        "android.credentials.GetCredentialException.TYPE_UNKNOWN",
        errorMessage
    ) {
    /**
     * An empty companion object lets callers write extensions on
     * GetCredentialUnknownException.Companion.
     */
    companion object
}
