package app.core
import androidx.credentials.exceptions.domerrors.DomError

/** Credential error of the invalid character type. */
public class CredentialInvalidCharacterException :
    DomError("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR") {

    /**
     * An empty companion object still allows extension functions to be declared on the type.
     */
    companion object
}
