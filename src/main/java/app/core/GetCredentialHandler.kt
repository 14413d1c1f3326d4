package app.core

import android.content.Context
import android.os.CancellationSignal
import java.util.concurrent.Executor

/**
 * Handles a get credential request by forwarding it to the best available provider.
 *
 * @property context the calling context
 */
class GetCredentialHandler(val context: Context) :
        CredentialRequester {
    /**
     * Forwards the request to the best available provider, or reports an error to the
     * callback when no provider is found.
     *
     * @param context the calling context
     * @param request the get credential request
     * @param cancellationSignal the Android framework's cancellation signal for the operation
     * @param executor the Android framework's executor for the operation
     * @param callback the callback which will either receive a response or error for the operation
     */
    override fun getCredential(
            context: Context,
            request: CredentialRequest,
            cancellationSignal: CancellationSignal?,
            executor: Executor,
            callback: ResultCallback<CredentialHolder, TypedException>,
    ) {
        // The provider lookup uses the context passed to this call, not the one held by the class.
        val provider = ProviderFactory(context).getBestAvailableProvider()
        if (provider == null) {
            // Without a provider the error goes to the callback directly on the calling thread;
            // the executor is not used.
            callback.onError(GetCredentialProviderConfigurationException(
                    errorMessage = "getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added",
            ))
            return
        }
        // The provider delivers the response or error through the callback.
        provider.onGetCredential(context, request, cancellationSignal, executor, callback)
    }

    /**
     * An empty companion allows extensions on GetCredentialHandler.Companion.
     */
    companion object
}
