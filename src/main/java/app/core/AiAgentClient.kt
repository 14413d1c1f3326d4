/*
 * Sends one round of a tool-calling chat to a chosen AI provider and returns the reply text, the
 * requested tool calls, and token and credit usage. oneRound picks one of three request paths from
 * its provider argument: Anthropic's messages endpoint, a cloud agent route, or any
 * OpenAI-compatible chat-completions endpoint. Each path turns the provider-neutral TurnMessage
 * history into that provider's JSON and POSTs it on an IO thread. A status other than 200 becomes
 * a RuntimeException, and a 200 body is parsed into a RoundResult. The mutable reasoningEffort and
 * maxTokens fields shape only the cloud route's payload, so set them before calling oneRound.
 */
package app.core

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dorletec.generator.cloud.CloudWallet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * apiKey is sent as a Bearer token to OpenAI-compatible providers and as x-api-key to Claude. On
 * the cloud route it is sent as the userId and is also the lookup key for a stored session.
 * oneRound routes by its own provider parameter, not by the constructor's.
 */
open class AiAgentClient(
    private val apiKey: String,
    private val provider: AiProvider,
) {

    /**
     * Serializes every request payload to text, and turns Claude tool_use input objects back into
     * JSON strings.
     */
    private val store = Gson()

    /**
     * Sent as the "reasoning" field on the cloud route only; null leaves the field out.
     */
    var reasoningEffort: String? = null

    /**
     * Token cap for the cloud route only; null falls back to 4096, and the Claude and
     * OpenAI-compatible paths always send 4096.
     */
    var maxTokens: Int? = null

    /**
     * One tool call in provider-neutral form. id pairs it with the later "tool" turn whose
     * toolCallId matches. The arguments stay as text, so OpenAI-style paths send them back
     * unchanged and the Claude path parses them into an object.
     */
    data class ToolCallSpec(
        val id: String,
        val name: String,
        /** Raw JSON string of the function arguments. */
        val argumentsJson: String,
    )

    /**
     * role selects which fields are read. "assistant" uses content and toolCalls, "tool" uses
     * content and toolCallId, and any other role (system, user) uses content plus the optional
     * imageBase64. The Claude path lifts the first "system" turn out into the top-level system
     * field.
     */
    data class TurnMessage(
        val role: String,
        val content: String = "",
        val toolCalls: List<ToolCallSpec> = emptyList(),
        val toolCallId: String = "",
        /** If non-null, this user turn is multimodal (image + text). Base64 JPEG without data-URL prefix. */
        val imageBase64: String? = null,
    )

    /**
     * The Claude path always leaves both credit fields null. There, promptTokens already includes
     * cachedTokens, so cachedTokens never exceeds it on that path.
     */
    data class RoundResult(
        val text: String,
        val toolCalls: List<ToolCallSpec>,
        /** Credits this request cost, when the response's credit metadata reports them. */
        val creditsUsed: Int? = null,
        /** Credits left after this request, when the response's credit metadata reports them. */
        val creditsRemaining: Int? = null,
        /** Prompt tokens in this request (0 if the provider didn't report usage). */
        val promptTokens: Int = 0,
        /** Completion tokens in this request. */
        val completionTokens: Int = 0,
        /** Prompt tokens served from the provider's prompt cache (0 if not reported). */
        val cachedTokens: Int = 0,
    )

    /**
     * Run one chat-completions round with [tools] (OpenAI tool schema).
     *
     * [tools] is a JsonArray with entries `{function: {name, description, parameters}}`
     */
    open suspend fun oneRound(
        provider: AiProvider,
        model: String,
        history: List<TurnMessage>,
        tools: JsonArray,
        forceTool: String? = null,
    ): RoundResult = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        /**
         * CLAUDE and APPMINT have their own paths; every other provider, including unlisted ones,
         * goes through the OpenAI-compatible path.
         */
        val result = when (provider) {
            AiProvider.CLAUDE -> callClaudeApi(model, history, tools, forceTool)
            AiProvider.APPMINT -> callAppMintApi(model, history, tools, forceTool)
            else -> callOpenAiApi(provider, model, history, tools, apiKey, forceTool)
        }
        // Summary of this round (history, usage, latency); it is built but not emitted.
        val roundSummary = buildString {
            append("history=").append(history.joinToString("+") { it.describeTurn() })
            append(" provider=").append(provider.name)
            append(" tokens=").append(result.promptTokens).append('/').append(result.completionTokens)
                .append('/').append(result.cachedTokens)
            append(" round ").append(System.currentTimeMillis() - t0).append("ms")
            append(" msgs=").append(history.size)
            append(" →toolCalls=").append(result.toolCalls.joinToString(",") { it.toolName() }.length).append("chars")
        }
        /**
         * The round's result is returned exactly as the chosen path produced it.
         */
        return@withContext result
    }

    /** Describe one turn for the round summary: role + total character count of its content/tool calls. */
    private fun TurnMessage.describeTurn(): String {
        val contentLen = content.length + toolCalls.sumOf { call -> call.argumentsJson.length }
        return "$role:${contentLen}c"
    }

    /** Tool name for the round summary. */
    private fun ToolCallSpec.toolName(): String = name

    /**
     * Builds OpenAI-style chat messages, used by both the OpenAI-compatible path and the cloud
     * route. An assistant turn with empty content has no "content" key at all, so a turn carrying
     * only tool calls is sent without it.
     */
    private fun toChatMessages(history: List<TurnMessage>): JsonArray {
        val arr = JsonArray()
        for (msg in history) {
            val obj = JsonObject()
            when (msg.role) {
                "assistant" -> {
                    obj.addProperty("role", "assistant")
                    if (msg.content.isNotEmpty()) obj.addProperty("content", msg.content)
                    if (msg.toolCalls.isNotEmpty()) {
                        val tcArr = JsonArray()
                        for (tc in msg.toolCalls) {
                            val tcObj = JsonObject()
                            tcObj.addProperty("id", tc.id)
                            tcObj.addProperty("type", "function")
                            val fn = JsonObject()
                            fn.addProperty("name", tc.name)
                            // arguments stays a JSON-encoded string, as the OpenAI tool_calls
                            // format expects, rather than a nested object.
                            fn.addProperty("arguments", tc.argumentsJson)
                            tcObj.add("function", fn)
                            tcArr.add(tcObj)
                        }
                        obj.add("tool_calls", tcArr)
                    }
                }
                "tool" -> {
                    obj.addProperty("role", "tool")
                    // A tool result always carries content, even when empty, and links back to its
                    // call through tool_call_id.
                    obj.addProperty("content", msg.content)
                    obj.addProperty("tool_call_id", msg.toolCallId)
                }
                else -> {
                    // Any role other than assistant or tool, such as system or user, is copied
                    // verbatim.
                    obj.addProperty("role", msg.role)
                    // Multimodal user turn: build content array instead of plain string.
                    if (msg.imageBase64 != null) {
                        // The image branch depends only on imageBase64 being non-null, so an empty
                        // string still produces an image block.
                        obj.add("content", buildImageContent(msg))
                    } else {
                        obj.addProperty("content", msg.content)
                    }
                }
            }
            arr.add(obj)
        }
        return arr
    }

    /**
     * Mark the last message in [messages] with an Anthropic ephemeral cache breakpoint.
     * Plain string content is wrapped in a text block; block arrays get the marker on
     * their last block.
     */
    private fun applyCacheControl(messages: JsonArray) {
        // Mark the last message with cache_control.
        val lastMsg = messages.lastOrNull() ?: return
        val obj = lastMsg.asJsonObject
        // A message without a content key is left unmarked.
        val content = obj["content"] ?: return

        val cacheCtrl = JsonObject().apply { addProperty("type", "ephemeral") }

        when {
            // A string body must become a block array, because cache_control can only be attached
            // to a content block.
            content.isJsonPrimitive -> {
                // Simple string content — wrap in a content block array.
                val textContent = content.asString
                // A blank string stays a plain string, so no breakpoint is placed on this request.
                if (textContent.isNotBlank()) {
                    val block = JsonObject().apply {
                        addProperty("type", "text")
                        addProperty("text", content.asString)
                        add("cache_control", cacheCtrl)
                    }
                    // Replaces the original string content with a one-block array that carries the
                    // marker.
                    obj.add("content", JsonArray().apply { add(block) })
                }
            }
            content.isJsonArray -> {
                // Already an array of content blocks (multimodal) — mark the last block.
                val arr = content.asJsonArray
                if (arr.size() > 0) {
                    // Only the final block is marked. For a multimodal user turn built by
                    // callClaudeApi that is the trailing text block; for a tool result it is the
                    // tool_result block.
                    arr.last().asJsonObject.add("cache_control", cacheCtrl)
                }
            }
        }
    }

    /** Build a JSON content array for a multimodal user turn. */
    private fun buildImageContent(msg: TurnMessage): JsonArray {
        // Text comes first and the image second; the Claude path builds the reverse order.
        val arr = JsonArray()
        val textBlock = JsonObject().apply {
            addProperty("type", "text")
            addProperty("text", msg.content)
        }
        arr.add(textBlock)
        val imgBlock = JsonObject().apply {
            addProperty("type", "image_url")
            add("image_url", JsonObject().apply {
                // The data-URL prefix is added here, which is why imageBase64 is stored without
                // it.
                addProperty("url", "data:image/jpeg;base64,${msg.imageBase64}")
            })
        }
        arr.add(imgBlock)
        return arr
    }

    /**
     * Used by the OpenAI-compatible and cloud paths; the Claude path builds its own connection
     * because it authenticates with x-api-key.
     */
    private fun openConnection(url: String, key: String): HttpURLConnection {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // An empty key adds no Authorization header at all.
            if (key.isNotEmpty()) setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Content-Type", "application/json")
        }
        // HeaderLogger.log receives the URL and this connection's setRequestProperty as a
        // callback.
        HeaderLogger.log(conn.url.toString(), conn::setRequestProperty)
        // Connect and read each wait up to 120 seconds before the call fails.
        conn.connectTimeout = 120_000
        conn.readTimeout = 120_000
        // doOutput must be set before writeBody asks for the output stream.
        conn.doOutput = true
        return conn
    }

    // ── Claude Messages API ──────────────────────────────────────────────────

    /**
     * Anthropic's native `/v1/messages` endpoint. Translates the OpenAI-style
     * [TurnMessage] history into Anthropic's tool_use/tool_result content-block
     * format, calls the API directly and returns a [RoundResult].
     */
    private fun callClaudeApi(
        model: String,
        history: List<TurnMessage>,
        tools: JsonArray,
        forceTool: String? = null,
    ): RoundResult {
        // Only the first system turn is used; all system turns are skipped in the loop below. If
        // there is none, system is empty and no system field is sent.
        val system = history.firstOrNull { it.role == "system" }?.content.orEmpty()
        val messages = JsonArray()
        for (msg in history) {
            if (msg.role == "system") continue
            val m = JsonObject()
            when (msg.role) {
                "assistant" -> {
                    m.addProperty("role", "assistant")
                    val blocks = JsonArray()
                    // An assistant turn with neither text nor tool calls ends up with an empty
                    // content array.
                    if (msg.content.isNotEmpty()) blocks.add(JsonObject().apply {
                        addProperty("type", "text"); addProperty("text", msg.content)
                    })
                    for (tc in msg.toolCalls) {
                        // Anthropic wants tool input as an object. Arguments that fail to parse,
                        // or that parse to something other than an object, are sent as {}.
                        val input = try {
                            JsonParser.parseString(tc.argumentsJson).asJsonObject
                        } catch (e: Exception) {
                            JsonObject()
                        }
                        blocks.add(JsonObject().apply {
                            addProperty("type", "tool_use")
                            addProperty("id", tc.id)
                            addProperty("name", tc.name)
                            add("input", input)
                        })
                    }
                    m.add("content", blocks)
                }
                "tool" -> {
                    // Anthropic carries tool results inside a user-role message, as a tool_result
                    // block.
                    m.addProperty("role", "user")
                    val blocks = JsonArray()
                    blocks.add(JsonObject().apply {
                        addProperty("type", "tool_result")
                        addProperty("tool_use_id", msg.toolCallId)
                        addProperty("content", msg.content)
                    })
                    m.add("content", blocks)
                }
                else -> {
                    // User and any other role pass through unchanged.
                    m.addProperty("role", msg.role)
                    // Multimodal user turn: image block first, then text.
                    if (msg.imageBase64 != null) {
                        // Anthropic's multimodal order puts the image block before the text block.
                        val blocks = JsonArray()
                        blocks.add(JsonObject().apply {
                            addProperty("type", "image")
                            add("source", JsonObject().apply {
                                addProperty("type", "base64")
                                addProperty("media_type", "image/jpeg")
                                addProperty("data", msg.imageBase64)
                            })
                        })
                        blocks.add(JsonObject().apply {
                            addProperty("type", "text"); addProperty("text", msg.content)
                        })
                        m.add("content", blocks)
                    } else {
                        m.addProperty("content", msg.content)
                    }
                }
            }
            messages.add(m)
        }

        // Mark the last message with a cache breakpoint.
        applyCacheControl(messages)

        // Translate OpenAI function schemas to Anthropic tool definitions.
        val anthropicTools = JsonArray()
        // A list is used so lastIndex identifies the final tool, which gets the cache breakpoint.
        val toolsList = tools.toList()
        toolsList.forEachIndexed { idx, t ->
            val fn = t.asJsonObject.getAsJsonObject("function")
            val tool = JsonObject().apply {
                // Each tool's function must have name and description; a missing one throws while
                // the payload is being built.
                addProperty("name", fn["name"].asString)
                addProperty("description", fn["description"].asString)
                // A tool without parameters gets an empty input_schema object.
                add("input_schema", fn["parameters"] ?: JsonObject())
                // Mark the last tool for caching.
                if (idx == toolsList.lastIndex) {
                    // Only the last tool is marked, so the breakpoint covers the whole tool list
                    // before it.
                    add("cache_control", JsonObject().apply { addProperty("type", "ephemeral") })
                }
            }
            anthropicTools.add(tool)
        }

        val payload = JsonObject().apply {
            addProperty("model", model)
            // Fixed at 4096 here; maxTokens is not consulted on this path.
            addProperty("max_tokens", 4096)
            // The system prompt is sent as a single text block with its own ephemeral cache
            // marker, and left out when empty.
            if (system.isNotEmpty()) {
                val systemBlocks = JsonArray()
                systemBlocks.add(JsonObject().apply {
                    addProperty("type", "text")
                    addProperty("text", system)
                    add("cache_control", JsonObject().apply { addProperty("type", "ephemeral") })
                })
                add("system", systemBlocks)
            }
            add("messages", messages)
            add("tools", anthropicTools)
            // Forced tool → Anthropic tool_choice {type:"tool","name":…}.
            if (forceTool != null) add("tool_choice", JsonObject().apply {
                addProperty("type", "tool"); addProperty("name", forceTool)
            })
        }

        // The Anthropic endpoint is passed through ApiConfig.aiUrl before use.
        val url = URL(ApiConfig.aiUrl("https://api.anthropic.com/v1/messages"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Anthropic authenticates with x-api-key rather than a Bearer header.
            setRequestProperty("x-api-key", apiKey)
            setRequestProperty("anthropic-version", "2023-06-01")
            setRequestProperty("content-type", "application/json")
            connectTimeout = 120_000
            readTimeout = 120_000
            doOutput = true
        }

        try {
            writeBody(conn, store.toJson(payload))
            val code = conn.responseCode
            // On failure the message carries the status and at most 400 characters of the error
            // body.
            if (code != 200) {
                // errorStream may be null; the text then falls back to "HTTP <code>".
                val err = conn.errorStream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "HTTP $code"
                throw RuntimeException("Claude agent error (HTTP $code): ${err.take(400)}")
            }
            val body = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            return parseClaudeResponse(body)
        } finally {
            // Disconnects in finally, after both a parsed success and a thrown error.
            conn.disconnect()
        }
    }

    /** Parse an Anthropic messages response into text + normalised [ToolCallSpec]s. */
    private fun parseClaudeResponse(body: String): RoundResult {
        val root = JsonParser.parseString(body).asJsonObject
        // With no content array the result has empty text, no calls and zero usage.
        val content = root.optArray("content") ?: return RoundResult("", emptyList())
        var text = ""
        val calls = ArrayList<ToolCallSpec>()
        for (el in content) {
            val b = el.asJsonObject
            // Text blocks are joined in order. A tool_use block without a name is skipped, and one
            // without an id gets "".
            when (b.get("type")?.asString) {
                "text" -> text += b.get("text")?.asString ?: ""
                "tool_use" -> {
                    val id = b.get("id")?.asString ?: ""
                    val name = b.get("name")?.asString ?: continue
                    // The input object is re-serialized to a JSON string so the call matches the
                    // OpenAI-style ToolCallSpec; a missing input becomes "{}".
                    val input = b.get("input")?.let { store.toJson(it) } ?: "{}"
                    calls.add(ToolCallSpec(id, name, input))
                }
            }
        }
        val usage = root.optObject("usage")
        // Prompt total counts input, cache-read and cache-creation tokens.
        val cacheRead = usage?.optInt("cache_read_input_tokens") ?: 0
        val cacheCreation = usage?.optInt("cache_creation_input_tokens") ?: 0
        // Example: input 100, cache read 900 and cache creation 50 give promptTokens 1050 and
        // cachedTokens 900.
        val promptTokens = (usage?.optInt("input_tokens") ?: 0) + cacheRead + cacheCreation
        val completionTokens = usage?.optInt("output_tokens") ?: 0
        // Anthropic reports no credit figures, so both credit fields are null.
        return RoundResult(text, calls, null, null, promptTokens, completionTokens, cacheRead)
    }

    // ── Generic OpenAI-compatible API ────────────────────────────────────────

    private fun callOpenAiApi(
        provider: AiProvider,
        model: String,
        history: List<TurnMessage>,
        tools: JsonArray,
        key: String,
        forceTool: String? = null,
    ): RoundResult {
        // Any provider not listed falls back to the OpenAI endpoint.
        val baseUrl = when (provider) {
            AiProvider.OPENAI -> "https://api.openai.com/v1/chat/completions"
            AiProvider.GROK -> "https://api.x.ai/v1/chat/completions"
            AiProvider.DEEPSEEK -> "https://api.deepseek.com/chat/completions"
            AiProvider.OPENROUTER -> "https://openrouter.ai/api/v1/chat/completions"
            AiProvider.ARENA -> "https://api.preview.arena.ai/v1/chat/completions"
            AiProvider.GROQ -> "https://api.groq.com/openai/v1/chat/completions"
            // For Cloudflare the key holds an account id and a token separated by ':'. The text
            // before the first ':' fills the account path segment, e.g. "abc:xyz" gives account
            // "abc"; with no ':' the segment is empty.
            AiProvider.CLOUDFLARE -> "https://api.cloudflare.com/client/v4/accounts/${key.substringBefore(':', "").trim()}/ai/v1/chat/completions"
            else -> "https://api.openai.com/v1/chat/completions"
        }
        // For Cloudflare only the text after the first ':' is the Bearer token, e.g. "abc:xyz"
        // gives "xyz"; with no ':' the whole key is used.
        val effectiveKey = if (provider == AiProvider.CLOUDFLARE) key.substringAfter(':', key).trim() else key

        val openAiMessages = toChatMessages(history)
        val body = JsonObject().apply {
            addProperty("model", model)
            // Streaming is off, so the whole reply arrives as one JSON body.
            addProperty("stream", false)
            // OpenAI expects `max_completion_tokens`; the other providers take `max_tokens`.
            if (provider == AiProvider.OPENAI) {
                addProperty("max_completion_tokens", 4096)
            } else {
                addProperty("max_tokens", 4096)
            }
            add("messages", openAiMessages)
            // The tools array goes out unchanged, already in OpenAI schema form.
            add("tools", tools)
            // OpenAI-style tool_choice naming one function, which forces that call.
            if (forceTool != null) add("tool_choice", JsonObject().apply {
                addProperty("type", "function")
                add("function", JsonObject().apply { addProperty("name", forceTool) })
            })
        }
        // If effectiveKey is empty, openConnection adds no Authorization header.
        val connection = openConnection(ApiConfig.aiUrl(baseUrl), effectiveKey)
        return try {
            writeBody(connection, store.toJson(body))
            val code = connection.responseCode
            if (code != 200) {
                val err = connection.errorStream?.let { s -> java.io.BufferedReader(java.io.InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "HTTP $code"
                throw RuntimeException("Agent API error (HTTP $code): ${err.take(400)}")
            }
            val responseBody = java.io.BufferedReader(java.io.InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
            // The try block's value is the parsed result; disconnect still runs afterward.
            parseOpenAiResponse(responseBody)
        } finally {
            connection.disconnect()
        }
    }

    /** Write [body] to [conn] as UTF-8. */
    private fun writeBody(conn: HttpURLConnection, body: String) {
        // Encoding as UTF-8 bytes keeps non-ASCII text intact. Writing through use closes the
        // stream before the callers read responseCode.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val host = conn.getURL().host
        val path = conn.getURL().path
        conn.outputStream.use { it.write(bytes) }
    }

    // ── Cloud AI route ────────────────────────────────────────────────────────

    /**
     * Call the cloud agent route (`/ai/agent`). The request carries the user id and,
     * when one is stored, the session header for this key; the response has the
     * OpenAI-compatible shape, so [parseOpenAiResponse] parses it and also extracts
     * the per-request credit figures.
     *
     * The connection is opened with an empty API key and an empty `Authorization` header.
     */
    private fun callAppMintApi(
        model: String,
        history: List<TurnMessage>,
        tools: JsonArray,
        forceTool: String? = null,
    ): RoundResult {
        // The cloud route sits under AiChatClient.BASE_URL.
        val url = "${AiChatClient.BASE_URL}/ai/agent"
        val messages = toChatMessages(history)
        val payload = JsonObject().apply {
            // On this route apiKey is sent as the user id, not as a credential header.
            addProperty("userId", apiKey)
            // A blank model falls back to the "standard" tier, e.g. "" sends tier "standard".
            addProperty("tier", model.ifBlank { "standard" })
            // Token cap; 4096 unless one was set.
            addProperty("max_tokens", maxTokens ?: 4096)
            // User-chosen reasoning mode; omitted when unset.
            reasoningEffort?.let { addProperty("reasoning", it) }
            // Messages use the same OpenAI-style conversion as the generic path.
            add("messages", messages)
            add("tools", tools)
            if (forceTool != null) add("tool_choice", JsonObject().apply {
                addProperty("type", "function")
                add("function", JsonObject().apply { addProperty("name", forceTool) })
            })
        }

        // With an empty key openConnection adds no Authorization header; the next line then sets
        // one whose value is empty.
        val conn = openConnection(url, "")
        conn.setRequestProperty("Authorization", "")
        // Send the session stored for this key's account, if any.
        CloudWallet.tokenFor(apiKey)?.let { conn.setRequestProperty("X-AppMint-Session", it) }
        return try {
            writeBody(conn, store.toJson(payload))
            val code = conn.responseCode
            // 402 is turned into text by CreditErrors.creditMessage, and every other failure by
            // AiErrorMessages.userMessageFor, which also receives the status.
            if (code != 200) {
                val err = conn.errorStream?.let { s -> BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() } } ?: "HTTP $code"
                // Out-of-credit (402) gets its own message.
                if (code == 402) throw RuntimeException(CreditErrors.creditMessage(err))
                // Other failures get a user-facing message for the status code.
                throw RuntimeException("Corvana AI error (HTTP $code): ${AiErrorMessages.userMessageFor(code, err)}")
            }
            val responseBody = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // The cloud route's response uses the OpenAI shape, so the same parser reads it,
            // including the credit metadata.
            parseOpenAiResponse(responseBody)
        } finally {
            conn.disconnect()
        }
    }

    // ── OpenAI Chat Completions response parsing ─────────────────────────────

    /** Parse an OpenAI-shaped chat-completions response into text + normalised [ToolCallSpec]s. */
    private fun parseOpenAiResponse(body: String): RoundResult {
        val root = JsonParser.parseString(body).asJsonObject
        // Only the first choice is read. A missing choices array or message gives empty text and
        // no calls.
        val message = root.optArray("choices")?.firstOrNull()?.asJsonObject?.optObject("message")
        // A JSON null content, typical when the reply holds only tool calls, is not primitive, so
        // text becomes "".
        val text = message?.optString("content") ?: ""
        val calls = mutableListOf<ToolCallSpec>()
        message?.optArray("tool_calls")?.forEach { tcEl ->
            val tc = tcEl.asJsonObject
            // A call without an id keeps "" as its id.
            val id = tc.get("id")?.asString ?: ""
            // Entries without a function object or a function name are skipped.
            val fn = tc.optObject("function") ?: return@forEach
            val name = fn.get("name")?.asString ?: return@forEach
            // arguments is read as a string, as the OpenAI format sends it; a missing one becomes
            // "{}".
            val args = fn.get("arguments")?.asString ?: "{}"
            calls.add(ToolCallSpec(id, name, args))
        }
        // Without this metadata object both credit fields stay null.
        val meta = root.optObject("appmint_meta")
        fun intOrNull(key: String): Int? {
            val el = meta?.get(key)
            if (el == null || !el.isJsonPrimitive) return null
            // A primitive value is converted through Gson's asInt, so a numeric string also works.
            return el.asInt
        }
        val creditsUsed = intOrNull("creditsUsed")
        val creditsRemaining = intOrNull("creditsRemaining")
        // A missing usage object or field counts as 0.
        val promptTokens = root.optObject("usage")?.optInt("prompt_tokens") ?: 0
        val completionTokens = root.optObject("usage")?.optInt("completion_tokens") ?: 0
        // Prompt-cache tokens: usage details first, then usage, then the credit metadata.
        val cachedTokens = root.optObject("usage")?.optObject("prompt_tokens_details")?.optInt("cached_tokens")
            ?: root.optObject("usage")?.optInt("cached_tokens")
            ?: meta?.optInt("cachedTokens") ?: 0
        val cachePct = if (promptTokens > 0) (cachedTokens * 100 / promptTokens).let { "$it%" } else "0%"
        return RoundResult(text, calls, creditsUsed, creditsRemaining,
            promptTokens = promptTokens, completionTokens = completionTokens, cachedTokens = cachedTokens)
    }

    // ── JSON helpers ─────────────────────────────────────────────────────────

    private fun JsonObject.optObject(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Returns null when the key is missing or holds a non-array, so callers can fall back with ?:
     * rather than throw.
     */
    private fun JsonObject.optArray(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

    /**
     * Returns null for a missing key, JSON null, objects and arrays; numbers and booleans come
     * back as their text.
     */
    private fun JsonObject.optString(key: String): String? {
        val el = get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        return el.asString
    }

    /**
     * Returns null for a missing or non-primitive value; Gson converts numeric strings, and a
     * non-numeric string throws NumberFormatException.
     */
    private fun JsonObject.optInt(key: String): Int? {
        val el = get(key) ?: return null
        if (!el.isJsonPrimitive) return null
        return el.asInt
    }
}
