/*
 * Declares a DomError carrying the credentials operation-error type string.
 */
package app.core
import androidx.credentials.exceptions.domerrors.DomError

public class OperationError : DomError("androidx.credentials.TYPE_OPERATION_ERROR") {
    public companion object
}
