package app.core

import android.content.Context
import com.dorletec.generator.cloud.CloudWallet
import com.dorletec.generator.data.LocalStorageManager
import java.io.IOException
import java.util.concurrent.CancellationException

object AiRepository {

    class AiCreditsRequest(
        private val context: Context,
        private val call: AiCall?,
        private val systemPrompt: String,
        private val userPrompt: String,
        private val maxTokens: Int,
    ) {
        suspend fun run(): AiResult {
            val keyStore = AiKeyStore.of(context)
            val provider = keyStore.activeProvider

            // APPMINT authenticates with the wallet id and needs no model;
            // other providers use their own stored key and model.
            val key: String = if (provider == AiProvider.APPMINT) {
                CloudWallet.resolveWalletId(context.applicationContext)
            } else {
                keyStore.getProviderKey(provider)
                    ?: return AiResult.AiFailure(AiError.NO_KEY)
            }
            // Only APPMINT gets an empty model. A missing model for any other provider is reported
            // as NO_KEY, the same as a missing key.
            val model: String = if (provider == AiProvider.APPMINT) {
                ""
            } else {
                keyStore.getProviderModel(provider)
                    ?: return AiResult.AiFailure(AiError.NO_KEY)
            }
            val client = ServerConfig(provider, key)
            client.setRequestType("plan")
            client.setStreaming(true)
            // The caller receives the client before chat starts.
            call?.onClientReady(client)
            return try {
                val messages = listOf(
                    ChatMessage("system", systemPrompt),
                    ChatMessage("user", userPrompt),
                )
                // Chunks are dropped even with streaming on; only the final response text is used.
                val response = client.chat(
                    messages, model, maxTokens, onChunk = {}
                )
                // Credits are cached before the blank check, so they are stored even when the call
                // returns FAILED.
                response.credits?.let { LocalStorageManager(context.applicationContext).setCachedAiCredits(it) }
                val content: String = BrandRewriter.rewriteIfEnabled(provider, response.text)

                // Blank is tested after rewriting.
                if (content.isBlank()) {
                    return AiResult.AiFailure(AiError.FAILED)
                }

                AiResult.AiSuccess(content, response.tokensUsed, response.credits)
            } catch (e: IOException) {
                AiResult.AiFailure(AiError.OFFLINE)
            } catch (e: ApiStatusException) {
                AiResult.AiFailure(mapError(e.message ?: "", e.statusCode))
            } catch (e: CancellationException) {
                // Let cancellation propagate instead of mapping it to a failure.
                throw e
            } catch (e: Exception) {
                // This catch must stay below the cancellation catch, or cancellation would turn
                // into a failure result. Errors without a status code report 0.
                AiResult.AiFailure(mapError(e.message ?: "", 0))
            }
        }
    }
}
