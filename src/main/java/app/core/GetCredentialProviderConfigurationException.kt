/*
 * Exception that passes a fixed credential-provider configuration type string and the caller's
 * message to TypedException.
 */
package app.core

public class GetCredentialProviderConfigurationException(errorMessage: CharSequence) : TypedException(TYPE, errorMessage) {
    public companion object {
        public const val TYPE: String = "androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION"
    }
}
