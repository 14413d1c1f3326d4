package app.core

/**
 * The Network error exception throws when network error happens.
 */
/**
 * Constructs a [NetworkErrorException].
 */
public class NetworkErrorException : CredentialError("androidx.credentials.TYPE_NETWORK_ERROR") {
    /**
     * An empty companion object lets callers write extensions on NetworkErrorException.Companion.
     */
    companion object
}
