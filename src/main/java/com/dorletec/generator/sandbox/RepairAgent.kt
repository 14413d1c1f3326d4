package com.dorletec.generator.sandbox

import app.core.AiErrorMessages
import app.core.ApiConfig
import app.core.AppDispatchers
import app.core.CreditErrors
import app.core.getArray
import app.core.getObject
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dorletec.generator.cloud.CloudWallet
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * The delegated-generation ModelProvider: sends an agent turn to the AppMint Worker's
 * POST /ai/agent endpoint and normalizes the OpenAI-shaped chat-completions body it returns
 * into a [ModelProvider.TurnResponse] with tool_calls and token counts.
 *
 * The request carries the signed-in user's id and, when available, their session.
 */
class RepairAgent(
    private val userId: String,
    private val workerBaseUrl: String = defaultBaseUrl(),
    // `startTier` is tried first. `escalationTier` is the fallback for when the start tier
    // fails with anything other than an AbortException.
    private val startTier: String = "glm",
    private val escalationTier: String = "claude-sonnet",
    private val timeoutMs: Int = 90_000,
) : ModelProvider {

    override suspend fun generate(messages: List<ModelProvider.TurnMessage>, tools: List<ModelProvider.ToolSpec>): ModelProvider.TurnResponse =
        withContext(AppDispatchers.io) {
            // Try the user's chosen model first.
            val prior = runCatching { callAgent(startTier, messages, tools) }
            prior.getOrNull()?.let { return@withContext it }
            val failure = prior.exceptionOrNull()
            // An explicit credit / server abort is surfaced as-is, without a second paid call.
            if (failure is AbortException) throw failure
            // Any other failure gets one try on the escalation tier. If that tier is refused for
            // credits while some balance remains, the start tier is tried once more.
            try {
                // Only AbortException is caught here. Any other failure from this tier propagates
                // directly, and the start tier's original error is dropped.
                callAgent(escalationTier, messages, tools)
            } catch (e: AbortException) {
                // A balance that can't be read from the abort message counts as zero, so the
                // original abort is rethrown unchanged.
                val balance = CreditErrors.parseBalance(e.message) ?: 0
                if (balance <= 0) throw e
                try {
                    // This is the third and last call at most: start tier, escalation tier, then
                    // the start tier again.
                    callAgent(startTier, messages, tools)
                } catch (retryAbort: AbortException) {
                    // A credit abort on the retry is surfaced as-is rather than wrapped in the
                    // top-up message.
                    throw retryAbort
                } catch (retryError: Exception) {
                    throw AiException("AppMint AI could not produce a usable fix (${retryError.message?.take(160)}); the higher-quality AI mode needs more credits than your balance of $balance — top up to let it try.")
                }
            }
        }

    private fun callAgent(tier: String, messages: List<ModelProvider.TurnMessage>, tools: List<ModelProvider.ToolSpec>): ModelProvider.TurnResponse {
        val connection = (URL("$workerBaseUrl/ai/agent").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            // Each call gets its own timeouts, so generate can wait up to three times this long.
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // The session header is sent only when the wallet has an owner entry for this user.
            CloudWallet.tokenFor(userId)?.let { setRequestProperty("X-AppMint-Session", it) }
        }

        val requestBody = buildRequest(tier, messages, tools)
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(requestBody) }

        val status = connection.responseCode
        // errorStream carries the body for error statuses and inputStream for success. The body is
        // read before the status checks so the 402 and error messages can use it. If neither
        // stream exists, the body is empty.
        val body = (connection.errorStream ?: connection.inputStream)?.let { stream ->
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }.orEmpty()

        // 402 = out of cloud credits. This is an explicit server decision, so surface its own
        // message and stop instead of handing back an empty response.
        if (status == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
            // The credit details are carried in the JSON body.
            throw AbortException(CreditErrors.creditMessage(body))
        }

        if (status !in 200..299) {
            // Turn the status and body into a user-facing message.
            throw AiException(AiErrorMessages.userMessageFor(status, body))
        }

        // A body that is not a JSON object throws here as a plain exception, not an
        // AbortException, so the caller escalates to the other tier.
        val root = JsonParser.parseString(body).asJsonObject
        // Usage is read before the reply is parsed, so it is seen even if a later step fails.
        recordUsage(tier, root)
        // A missing `choices` array is treated the same as an empty one.
        val choices = root.getArray("choices") ?: JsonArray()
        if (choices.size() == 0) {
            throw AiException("The AI returned an empty reply (code AI-EMPTY).")
        }
        val message = choices[0].asJsonObject.getObject("message")
            ?: throw AiException("The AI returned an empty reply (code AI-EMPTY).")
        // A JSON null content, as in replies that only call tools, becomes an empty string.
        val content = message.get("content")?.takeIf { !it.isJsonNull }?.asString.orEmpty()

        val toolCalls = buildList {
            message.getArray("tool_calls")?.forEach { element ->
                val call = element.asJsonObject
                // Calls without a `function` object are skipped. Missing names, arguments or ids
                // become empty strings.
                val function = call.getObject("function") ?: return@forEach
                add(
                    ModelProvider.ToolCall(
                        name = function.get("name")?.asString.orEmpty(),
                        argumentsJson = function.get("arguments")?.asString.orEmpty(),
                        id = call.get("id")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                    ),
                )
            }
        }

        // Token accounting from the reply's usage object, when present.
        val usage = root.getObject("usage")
        return ModelProvider.TurnResponse(
            text = content,
            toolCalls = toolCalls,
            promptTokens = usage?.intField("prompt_tokens", "input_tokens") ?: 0,
            completionTokens = usage?.intField("completion_tokens", "output_tokens") ?: 0,
            cachedTokens = usage?.getObject("prompt_tokens_details")?.get("cached_tokens")
                ?.takeIf { it.isJsonPrimitive }?.asInt
                ?: usage?.intField("cached_tokens", "prompt_cache_hit_tokens", "cache_read_input_tokens")
                ?: 0,
        )
    }

    override fun label(): String = "AppMint AI"

    /**
     * Reads the token usage from the body's `usage` object, or from the `appmint_meta`
     * mirror when there is none.
     * Fails open: any missing/odd field just skips it.
     */
    private fun recordUsage(tier: String, root: JsonObject) {
        try {
            // Only this method falls back to appmint_meta. The returned TurnResponse reads token
            // counts from `usage` alone.
            val usage = root.getObject("usage") ?: root.getObject("appmint_meta") ?: return
            val inputTokens = usage.longField("prompt_tokens", "input_tokens", "promptTokens")
            val outputTokens = usage.longField("completion_tokens", "output_tokens", "completionTokens")
            // Cached tokens come nested as prompt_tokens_details.cached_tokens or as one of
            // several flat fields; check every shape.
            val metadata = usage.getObject("prompt_tokens_details")?.get("cached_tokens")
                ?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asLong }.getOrDefault(0L) }
            // When the nested value is present, the flat fields are never read, even if it parsed
            // to 0.
            val cachedInputTokens = metadata
                ?: usage.longField("cached_tokens", "cache_read_input_tokens", "cachedTokens", "cacheReadInputTokens")
            val cacheCreationInputTokens = usage.longField("cache_creation_input_tokens", "cacheCreationInputTokens")

            // The guard avoids dividing by zero. For example, 40 cached of 200 input gives 20.
            if (inputTokens > 0) {
                val hitPct = (cachedInputTokens * 100) / inputTokens
            }
        } catch (e: Exception) {
            // Usage reading must never tank a generation — fail silently here.
        }
    }

    private fun JsonObject.intField(vararg keys: String): Int {
        for (key in keys) {
            val element = get(key)
            // The first key present as a primitive wins, even if it isn't numeric. That case
            // yields 0 and later keys are not tried.
            if (element != null && !element.isJsonNull && element.isJsonPrimitive) return runCatching { element.asInt }.getOrDefault(0)
        }
        return 0
    }

    private fun JsonObject.longField(vararg keys: String): Long {
        for (key in keys) {
            val element = get(key) ?: continue
            if (element.isJsonNull) continue
            // Unlike intField, there is no primitive check, so an object or array value also ends
            // the search with 0.
            return runCatching { element.asLong }.getOrDefault(0L)
        }
        return 0L
    }

    private fun buildRequest(tier: String, messages: List<ModelProvider.TurnMessage>, tools: List<ModelProvider.ToolSpec>): String {
        return JsonObject().apply {
            addProperty("userId", userId)
            addProperty("tier", tier)
            add("messages", JsonArray().apply {
                messages.forEach { msg ->
                    add(JsonObject().apply {
                        addProperty("role", msg.role)
                        addProperty("content", msg.content)
                        // tool_calls is left out entirely for messages that carry none.
                        if (msg.toolCalls.isNotEmpty()) {
                            add("tool_calls", JsonArray().apply {
                                msg.toolCalls.forEach { tc ->
                                    add(JsonObject().apply {
                                        addProperty("id", tc.id)
                                        addProperty("type", "function")
                                        add("function", JsonObject().apply {
                                            addProperty("name", tc.name)
                                            addProperty("arguments", tc.argumentsJson)
                                        })
                                    })
                                }
                            })
                        }
                        // Set only on tool-result messages, linking them to the call they answer.
                        msg.toolCallId?.let { addProperty("tool_call_id", it) }
                    })
                }
            })
            // The `tools` key is omitted when there are no tools.
            if (tools.isNotEmpty()) {
                add("tools", JsonArray().apply {
                    // A schema that doesn't parse as a JSON object is replaced by
                    // {"type":"object"}, so one bad tool can't fail the request.
                    tools.forEach { tool ->
                        val params = runCatching { JsonParser.parseString(tool.jsonSchema).asJsonObject }
                            .getOrDefault(JsonObject().apply { addProperty("type", "object") })
                        add(JsonObject().apply {
                            addProperty("type", "function")
                            add("function", JsonObject().apply {
                                addProperty("name", tool.name)
                                addProperty("description", tool.description)
                                add("parameters", params)
                            })
                        })
                    }
                })
            }
        }.toString()
    }

    class AiException(message: String) : RuntimeException(message)

    /**
     * A deliberate, user-meaningful abort (e.g. out of cloud credits). [generate] rethrows it
     * instead of retrying on another tier.
     */
    class AbortException(message: String) : RuntimeException(message)

    companion object {
        fun defaultBaseUrl() = ApiConfig.getBaseUrl()
    }
}
