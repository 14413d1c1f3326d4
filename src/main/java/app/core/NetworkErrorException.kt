package app.core
import androidx.credentials.exceptions.domerrors.DomError

/**
 * The Network error exception throws when network error happens.
 */
/**
 * Constructs a [NetworkErrorException].
 */
public class NetworkErrorException : DomError("androidx.credentials.TYPE_NETWORK_ERROR") {
    /**
     * An empty companion object lets callers write extensions on NetworkErrorException.Companion.
     */
    companion object
}
