package app.core

import android.content.Context
import com.dorletec.generator.cloud.CloudWallet
import com.dorletec.generator.data.LocalStorageManager
import java.io.IOException
import java.util.concurrent.CancellationException

object AiRepository {

    val instance: AiRepository get() = this

    enum class AiError { NO_KEY, OUT_OF_UNITS, FAILED, OFFLINE, PAUSED }

    sealed class AiResult {
        /** [payload] is the reply text; [used] what the request cost; [balance] what is left (app's backend only). */
        data class AiSuccess(val payload: String, val used: Int?, val balance: Int?) : AiResult() {
            val text: String get() = payload
        }
        data class AiFailure(val error: AiError) : AiResult()
    }

    /** Holds the running request's client so a screen can cancel it. */
    class CallHandle : AiCall {
        @Volatile private var client: AiChatClient? = null
        override fun onClientReady(client: AiChatClient) { this.client = client }
        fun cancel() { client?.cancel() }
    }

    /** The app's backend needs no key; any other provider needs its stored key. */
    fun isConfigured(context: Context): Boolean {
        val keyStore = AiKeyStore.of(context)
        val provider = keyStore.activeProvider
        return provider == AiProvider.APPMINT || !keyStore.getProviderKey(provider).isNullOrBlank()
    }

    /** Credits left on the app's backend; null for bring-your-own-key providers or when unknown. */
    suspend fun fetchBalance(context: Context): Int? {
        if (AiKeyStore.of(context).activeProvider != AiProvider.APPMINT) return null
        return CreditsClient.fetchBalance(CloudWallet.effectiveUserId(context.applicationContext))
    }

    /** The model a request for [mode] goes to: the stored model of the active provider ("" on the app's backend). */
    fun modelFor(context: Context, @Suppress("UNUSED_PARAMETER") mode: String?): String {
        val keyStore = AiKeyStore.of(context)
        val provider = keyStore.activeProvider
        return if (provider == AiProvider.APPMINT) "" else keyStore.getProviderModel(provider).orEmpty()
    }

    suspend fun request(context: Context, systemPrompt: String, userPrompt: String, maxTokens: Int, call: AiCall?): AiResult =
        AiCreditsRequest(context, call, systemPrompt, userPrompt, maxTokens).run()

    /** Opens the AI settings (provider, key, credits) of the AI builder screen. */
    fun openSettings(context: Context) {
        context.startActivity(android.content.Intent(context, com.dorletec.generator.ui.AiAppCreationActivity::class.java)
            .putExtra("open_settings", true).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Likely cost of a request: prompt characters (about 4 a token) plus up to [maxOutputTokens], in credits per 1,000 tokens. */
    fun estimateRange(promptChars: Int, maxOutputTokens: Int): IntRange {
        val prompt = promptChars / 4
        val low = maxOf(1, (prompt + maxOutputTokens / 4 + 999) / 1000)
        val high = maxOf(low, (prompt + maxOutputTokens + 999) / 1000)
        return low..high
    }

    /** What costs are counted in: credits on the app's backend, tokens with your own key. */
    fun unitLabel(context: Context): String =
        context.getString(if (AiKeyStore.of(context).activeProvider == AiProvider.APPMINT) R.string.ai_unit_credits else R.string.ai_unit_tokens)

    private fun mapError(message: String, statusCode: Int): AiError = when {
        statusCode == 402 || message.contains("insufficient_credits") -> AiError.OUT_OF_UNITS
        statusCode == 401 || statusCode == 403 -> AiError.NO_KEY
        statusCode == 503 -> AiError.PAUSED
        else -> AiError.FAILED
    }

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
                CloudWallet.effectiveUserId(context.applicationContext)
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
            val client = AiChatClient(provider, key)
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
