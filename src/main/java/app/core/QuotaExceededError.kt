package app.core
import androidx.credentials.exceptions.domerrors.DomError

/** Error of type quota exceeded. */
class QuotaExceededError(
) : DomError(
    type = "androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR",
) {
    /**
     * An empty companion allows extensions on QuotaExceededError.Companion.
     */
    companion object {
    }
}
