/*
 * Sends chat requests either to the app's backend or to a provider the user holds a key for, using
 * HttpURLConnection. It builds a provider-specific JSON body and headers, then either parses one
 * JSON reply or reads an event stream; both paths pass text to callbacks and return an AiResponse.
 * streamChat and streamCompletion both go through chat: they turn on the instance's streaming flag
 * and map their callbacks onto chat's. The in-flight connection and a cancelled flag are shared
 * with cancel, so another thread can abort a call. The companion makes backend-only calls and
 * records reachability in session; the nested comparators order ProviderInfo entries.
 */
package app.core

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class AiChatClient(private val provider: AiProvider, private val apiKey: String) {

	enum class KeyCheckResult { VALID, INVALID, UNVERIFIED }

	/** Whether the backend answered the last time it was reached. */
	object session {
		/**
		 * Set to true by a successful APPMINT chat, and to the result of each isReachable call.
		 */
		@Volatile var ready = false
		fun isReady(): Boolean = ready
	}

	/** Sent to the app's backend so it can price and route the request ("plan", "generate", ...). */
	private var requestType: String = "generate"
	/**
	 * Read once per chat call; streamChat sets it to true and nothing here resets it, so later
	 * chat calls on this instance also stream.
	 */
	private var streaming = false
	@Volatile private var cancelled = false
	/**
	 * Holds the open connection so that cancel, called from another thread, can disconnect it;
	 * chat clears it in its finally block.
	 */
	@Volatile private var current: HttpURLConnection? = null

	fun setRequestType(type: String) { requestType = type }
	fun setStreaming(on: Boolean) { streaming = on }

	/** Stops the request in flight; its chat call ends with an IOException. */
	fun cancel() {
		// The flag is set before disconnecting, so the IOException raised by the disconnect is
		// seen as a cancellation in chat's catch block.
		cancelled = true
		current?.disconnect()
	}

	/**
	 * One chat request. Reasoning text goes to [onReasoning], reply text to [onToken] and [onChunk]
	 * (in pieces while streaming, else once); [onDebug] gets a one-line trace of the call.
	 */
	suspend fun chat(
		messages: List<ChatMessage>,
		model: String,
		maxTokens: Int,
		onReasoning: (String) -> Unit = {},
		onToken: (String) -> Unit = {},
		onDebug: (String) -> Unit = {},
		onChunk: (String) -> Unit = {},
	): AiResponse = withContext(Dispatchers.IO) {
		// Resets the flag left by a previous cancel. Without this reset, an unrelated IOException
		// in this call would be reported as "cancelled".
		cancelled = false
		val claude = provider == AiProvider.CLAUDE
		val url = when (provider) {
			AiProvider.APPMINT -> "$BASE_URL/ai/chat"
			AiProvider.CLAUDE -> ApiConfig.aiUrl("https://api.anthropic.com/v1/messages")
			else -> ApiConfig.aiUrl(chatUrl(provider, apiKey))
		}
		// Claude requests never stream, even when the streaming flag is on, so they always take
		// the single-body parseClaude path.
		val stream = streaming && !claude
		val payload = JsonObject().apply {
			if (provider == AiProvider.APPMINT) {
				addProperty("userId", apiKey)
				// For the backend, a blank model becomes the "standard" tier, and the API key is
				// sent as the userId.
				addProperty("tier", model.ifBlank { "standard" })
				addProperty("requestType", requestType)
			} else addProperty("model", model)
			addProperty("max_tokens", maxTokens)
			addProperty("stream", stream)
			val arr = JsonArray()
			for (m in messages) {
				if (claude && m.role == "system") continue
				arr.add(JsonObject().apply { addProperty("role", m.role); addProperty("content", m.content) })
			}
			if (claude) messages.firstOrNull { it.role == "system" }?.let { addProperty("system", it.content) }
			add("messages", arr)
		}
		val conn = (URL(url).openConnection() as HttpURLConnection).apply {
			requestMethod = "POST"
			doOutput = true
			connectTimeout = 30_000
			readTimeout = 180_000
			setRequestProperty("Content-Type", "application/json")
			when (provider) {
				AiProvider.APPMINT -> {}
				AiProvider.CLAUDE -> { setRequestProperty("x-api-key", apiKey); setRequestProperty("anthropic-version", "2023-06-01") }
				// A Cloudflare key has the form "account:token": "abc:xyz" sends the token "xyz",
				// while a key without a colon is sent whole. chatUrl takes the account part.
				AiProvider.CLOUDFLARE -> setRequestProperty("Authorization", "Bearer " + apiKey.substringAfter(':', apiKey).trim())
				else -> setRequestProperty("Authorization", "Bearer $apiKey")
			}
		}
		current = conn
		try {
			conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
			val code = conn.responseCode
			onDebug("${provider.name} $model HTTP $code")
			if (code != 200) {
				// The error body becomes the message source; if there is no error stream, the text
				// "HTTP <code>" is used instead.
				val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $code"
				// 402 is routed to the credit-specific message, and every other non-200 code to
				// the general mapper; both keep the code in the exception.
				if (code == 402) throw ApiStatusException(CreditErrors.creditMessage(err), code)
				throw ApiStatusException(AiErrorMessages.userMessageFor(code, err), code)
			}
			// Both paths deliver reply text to onToken and onChunk. The streaming path does this
			// once per delta, and the plain path once with the whole text.
			val response = conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
				if (stream) readStream(reader.lineSequence(), onReasoning) { onToken(it); onChunk(it) }
				else {
					val r = if (claude) parseClaude(reader.readText()) else parseOpenAi(reader.readText())
					if (r.reasoning.isNotEmpty()) onReasoning(r.reasoning)
					if (r.text.isNotEmpty()) { onToken(r.text); onChunk(r.text) }
					r
				}
			}
			if (provider == AiProvider.APPMINT) session.ready = true
			response
		} catch (e: java.io.IOException) {
			// Only IOExceptions are rewritten; JSON parse errors and ApiStatusException pass
			// through unchanged.
			if (cancelled) throw java.io.IOException("cancelled") else throw e
		} finally {
			current = null
			conn.disconnect()
		}
	}

	/** Same request with streaming on; the callers' callbacks split reasoning from reply text. */
	suspend fun streamChat(
		messages: List<ChatMessage>,
		model: String,
		maxTokens: Int,
		onChunk: (String) -> Unit = {},
		onDelta: (String) -> Unit = {},
		onThinkingDelta: (String) -> Unit = {},
		onFilesDelta: (String) -> Unit = {},
		onThinkingToken: (String) -> Unit = {},
		onContentToken: (String) -> Unit = {},
		onDebug: (String) -> Unit = {},
	): AiResponse {
		// Changes the instance's streaming flag before delegating. The flag stays set afterwards.
		streaming = true
		return chat(messages, model, maxTokens,
			onReasoning = { onDelta(it); onThinkingDelta(it); onThinkingToken(it) },
			onToken = { onFilesDelta(it); onContentToken(it) },
			onDebug = onDebug, onChunk = onChunk)
	}

	suspend fun streamCompletion(
		messages: List<ChatMessage>,
		model: String,
		maxTokens: Int,
		onThinking: (String) -> Unit,
		onContent: (String) -> Unit,
	): AiResponse = streamChat(messages, model, maxTokens, onThinkingToken = onThinking, onContentToken = onContent)

	/**
	 * Asks the provider's model list with the key: 200 is VALID, 401/403 INVALID; anything else
	 * (offline, server error) leaves it UNVERIFIED. The app's own backend needs no key.
	 */
	suspend fun verifyKey(): KeyCheckResult = withContext(Dispatchers.IO) {
		// The backend needs no key check, so it is always reported VALID without any request.
		if (provider == AiProvider.APPMINT) return@withContext KeyCheckResult.VALID
		if (apiKey.isBlank()) return@withContext KeyCheckResult.INVALID
		var conn: HttpURLConnection? = null
		try {
			val url = if (provider == AiProvider.CLAUDE) ApiConfig.aiUrl("https://api.anthropic.com/v1/models")
				else ApiConfig.aiUrl(chatUrl(provider, apiKey).removeSuffix("/chat/completions") + "/models")
			conn = (URL(url).openConnection() as HttpURLConnection).apply {
				connectTimeout = 10_000
				readTimeout = 15_000
				if (provider == AiProvider.CLAUDE) { setRequestProperty("x-api-key", apiKey); setRequestProperty("anthropic-version", "2023-06-01") }
				else setRequestProperty("Authorization", "Bearer " + if (provider == AiProvider.CLOUDFLARE) apiKey.substringAfter(':', apiKey).trim() else apiKey)
			}
			when (conn.responseCode) {
				200 -> KeyCheckResult.VALID
				401, 403 -> KeyCheckResult.INVALID
				else -> KeyCheckResult.UNVERIFIED
			}
		} catch (e: Exception) {
			// Any failure, including a malformed URL, counts as UNVERIFIED rather than INVALID.
			KeyCheckResult.UNVERIFIED
		} finally {
			conn?.disconnect()
		}
	}

	private fun readStream(lines: Sequence<String>, onReasoning: (String) -> Unit, onText: (String) -> Unit): AiResponse {
		val text = StringBuilder()
		val reasoning = StringBuilder()
		var tokens = 0
		var credits: Int? = null
		for (line in lines) {
			// Reads event-stream lines such as "data: {...}". Keep-alives, blank lines and the
			// "[DONE]" marker are skipped on the next line.
			val data = line.trim().removePrefix("data:").trim()
			// The startsWith test is needed because removePrefix leaves a line unchanged when it
			// has no "data:" prefix.
			if (!line.trim().startsWith("data:") || data == "[DONE]" || data.isEmpty()) continue
			val o = JsonParser.parseString(data).asJsonObject
			val delta = o.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta")
			delta?.get("reasoning_content")?.takeIf { it.isJsonPrimitive }?.asString?.let { reasoning.append(it); onReasoning(it) }
			delta?.get("content")?.takeIf { it.isJsonPrimitive }?.asString?.let { text.append(it); onText(it) }
			// Usage and credits may appear in any chunk; the last value seen wins. With no usage
			// chunk, tokens stays 0 and credits stays null.
			o.get("usage")?.takeIf { it.isJsonObject }?.asJsonObject?.get("total_tokens")?.asInt?.let { tokens = it }
			o.getAsJsonObject("appmint_meta")?.get("creditsRemaining")?.takeIf { it.isJsonPrimitive }?.asInt?.let { credits = it }
		}
		return AiResponse(text.toString(), reasoning.toString(), tokens, credits)
	}

	private fun parseOpenAi(body: String): AiResponse {
		val o = JsonParser.parseString(body).asJsonObject
		val msg = o.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject?.getAsJsonObject("message")
		val text = msg?.get("content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
		val reasoning = msg?.get("reasoning_content")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
		// If the "usage" object is missing, the token count is 0; credits is null unless the
		// backend adds appmint_meta.
		val tokens = o.getAsJsonObject("usage")?.get("total_tokens")?.asInt ?: 0
		val credits = o.getAsJsonObject("appmint_meta")?.get("creditsRemaining")?.takeIf { it.isJsonPrimitive }?.asInt
		return AiResponse(text, reasoning, tokens, credits)
	}

	private fun parseClaude(body: String): AiResponse {
		val o = JsonParser.parseString(body).asJsonObject
		val text = StringBuilder()
		val reasoning = StringBuilder()
		// Content blocks are concatenated in order by type. Blocks of any other type are ignored.
		o.getAsJsonArray("content")?.forEach { el ->
			val b = el.asJsonObject
			when (b.get("type")?.asString) {
				"text" -> text.append(b.get("text")?.asString ?: "")
				"thinking" -> reasoning.append(b.get("thinking")?.asString ?: "")
			}
		}
		val usage = o.getAsJsonObject("usage")
		// Input and output counts are summed: 10 input and 25 output give 35. Claude replies never
		// report credits, so credits is null.
		val tokens = (usage?.get("input_tokens")?.asInt ?: 0) + (usage?.get("output_tokens")?.asInt ?: 0)
		return AiResponse(text.toString(), reasoning.toString(), tokens, null)
	}

	companion object {
		/** The app's own backend (ApiConfig.baseUrl). */
		val BASE_URL: String get() = ApiConfig.getBaseUrl().trimEnd('/')

		fun baseUrl(): String = BASE_URL

		/** Pings the backend's /health (on a worker thread, at most ~5 s) and records the answer in [session]. */
		fun isReachable(): Boolean {
			var ok = false
			val t = Thread {
				var conn: HttpURLConnection? = null
				ok = try {
					conn = (URL("$BASE_URL/health").openConnection() as HttpURLConnection).apply {
						connectTimeout = 4_000
						readTimeout = 4_000
					}
					conn.responseCode == 200
				} catch (e: Exception) {
					false
				} finally {
					conn?.disconnect()
				}
			}
			t.start()
			// Waits up to 5 s for the worker thread. If it has not finished by then, ok is read
			// while still holding its initial false.
			t.join(5_000)
			session.ready = ok
			return ok
		}

		/** OpenAI-compatible chat-completions URL of each bring-your-own-key provider. */
		fun chatUrl(provider: AiProvider, key: String): String = when (provider) {
			AiProvider.GROK -> "https://api.x.ai/v1/chat/completions"
			AiProvider.DEEPSEEK -> "https://api.deepseek.com/chat/completions"
			AiProvider.OPENROUTER -> "https://openrouter.ai/api/v1/chat/completions"
			AiProvider.ARENA -> "https://api.preview.arena.ai/v1/chat/completions"
			AiProvider.GROQ -> "https://api.groq.com/openai/v1/chat/completions"
			// Takes the account id before the colon. A key without a colon gives an empty account
			// segment.
			AiProvider.CLOUDFLARE -> "https://api.cloudflare.com/client/v4/accounts/${key.substringBefore(':', "").trim()}/ai/v1/chat/completions"
			else -> "https://api.openai.com/v1/chat/completions"
		}

		class CreditsRefundResult(
			val enabled: Boolean,
			val refunded: Int,
			val creditsRemaining: Int?
		)

		suspend fun CoroutineScope.requestEmptyRefund(userId: String, requestIds: List<String>): CreditsRefundResult? {
			/**
			 * Returns null without a request when there is no user or there are no ids; it also
			 * returns null on a non-200 response or any exception.
			 */
			if (userId.isBlank() || requestIds.isEmpty()) return null

			var connection: HttpURLConnection? = null
			return try {
				val url = URL(baseUrl() + "/ai/credits/empty-refund")
				connection = (url.openConnection() as HttpURLConnection).apply {
					requestMethod = "POST"
					doOutput = true
					connectTimeout = 10_000
					readTimeout = 15_000
					setRequestProperty("Content-Type", "application/json")
				}

				// At most four request ids are sent.
				val payload = JsonObject().apply {
					addProperty("userId", userId)
					add("requestIds", JsonArray().apply { requestIds.take(4).forEach { add(it) } })
				}
				connection.outputStream.use { os ->
					os.write(payload.toString().toByteArray(Charsets.UTF_8))
				}

				if (connection.responseCode != 200) return null

				val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
				val obj = JsonParser.parseString(body).asJsonObject
				// Missing or non-primitive fields fall back to enabled false and refunded 0;
				// creditsRemaining stays null.
				val enabled = obj.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
				val refunded = obj.get("refunded")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
				val remaining = obj.get("creditsRemaining")?.takeIf { it.isJsonPrimitive }?.asInt
				CreditsRefundResult(enabled = enabled, refunded = refunded, creditsRemaining = remaining)
			} catch (e: Exception) {
				e.message?.let { }
				null
			} finally {
				connection?.disconnect()
			}
		}

		suspend fun CoroutineScope.fetchProviders(): List<AiProvider> {
			var connection: HttpURLConnection? = null
			return try {
				val url = URL(baseUrl() + "/ai/providers")
				connection = (url.openConnection() as HttpURLConnection).apply {
					requestMethod = "GET"
					connectTimeout = 10_000
					readTimeout = 10_000
				}
				// Falls back to the full enum list on a non-200 response, a missing "providers"
				// array or any exception. An array holding only unknown names yields an empty
				// list.
				if (connection.responseCode != 200) return AiProvider.values().toList()

				val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
				val json = JsonParser.parseString(body).asJsonObject.getAsJsonArray("providers") ?: return AiProvider.values().toList()
				// Unknown provider names are skipped.
				json.mapNotNull { element ->
					try {
						// Names are upper-cased with Locale.US, so "groq" maps to GROQ whatever
						// the device locale.
						AiProvider.valueOf(element.asString.uppercase(Locale.US))
					} catch (_: Exception) {
						null
					}
				}
			} catch (_: Exception) {
				AiProvider.values().toList()
			} finally {
				connection?.disconnect()
			}
		}
	}

	// Entries whose name ends with ":free" come first.
	class FreeSuffixFirstComparator: Comparator<ProviderInfo> {
		/**
		 * Arguments are swapped because false sorts before true. When only a ends with ":free",
		 * compareValues(false, true) is negative, so a comes first.
		 */
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name().endsWith(":free"), a.name().endsWith(":free"))
	}

	class ScoreAscComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(a.score(), b.score())
	}

	class ScoreAscTieComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(a.score(), b.score())
	}

	class NameDescComparator: Comparator<ProviderInfo> {
		/**
		 * Swapping the arguments reverses natural string order, so "b" sorts before "a".
		 */
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name(), a.name())
	}

	class NameDescTieComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name(), a.name())
	}

	class ChainedComparator(private val primary: Comparator<ProviderInfo>): Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo): Int {
			val primaryResult = primary.compare(a, b)
			// When the primary comparator ties, ascending score() breaks the tie.
			return if (primaryResult != 0) primaryResult else compareValues(a.score(), b.score())
		}
	}

	class RequestHeaderSetter(private val connection: HttpURLConnection): Function2<String, String, Unit> {
		/**
		 * Invoked as (header name, value); it sets that request header on the wrapped connection.
		 */
		override fun invoke(p1: String, p2: String) {
			connection.setRequestProperty(p1, p2)
		}
	}
}
