/*
 * Stand-in for the AI model servers: the app's own backend at ApiConfig.baseUrl (/ai/chat,
 * /ai/agent, /ai/quote (an edit's price: costPerCall per started 4,000 characters of messages), /ai/balance, /ai/providers, /ai/credits/empty-refund, /health, the /diamonds wallet
 * routes of DiamondsBackend) and the providers' APIs reached
 * through ApiConfig.aiProvidersUrl: OpenAI-compatible chat completions (any path ending in
 * /chat/completions, /models) and Anthropic messages (/v1/messages, /v1/models). Streamed
 * OpenAI chunks carry `"usage": null` until the last one, which holds the usage.
 *
 * It answers from the request it got, in each wire format:
 *  - a user message may carry directives, one per line: `tool:NAME {json args}`; the reply calls
 *    the next directive's tool (one per round, counted by the tool results already in the
 *    history) as long as that tool was offered;
 *  - with tools offered and no directive, the first round calls the first tool offered (or the
 *    forced one) with its required string arguments set to "x";
 *  - otherwise the reply is text: the next of `scriptedReplies` a test queued, else
 *    "echo: <last user text>" (plus "(N tool results)" when any).
 * Keys: `keys` empty accepts any non-blank key; else only those keys (401 otherwise).
 * The backend keeps a credit balance per user id (`startingCredits`) that each call spends
 * (`costPerCall`), and answers 402 insufficient_credits when the balance is short.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class AiStandIn : StandInServer() {

    val keys = mutableSetOf<String>()
    var startingCredits = 100
    var costPerCall = 1
    val balances = HashMap<String, Int>()
    /** The diamond wallet routes (/diamonds...). */
    val diamonds = DiamondsBackend()
    /** Request bodies received, in order. */
    val requests = mutableListOf<JSONObject>()
    /** Text replies a test scripts for the next text rounds (a model's answer), used before the echo. */
    val scriptedReplies = ArrayDeque<String>()
    /** Edit quote requests (/ai/quote) received, in order. */
    val quotes = mutableListOf<JSONObject>()

    override fun handle(call: Call): Reply {
        val p = call.path
        return when {
            call.method == "GET" && p == "/health" -> ok(JSONObject().put("ok", true))
            p == "/diamonds" || p.startsWith("/diamonds/") -> diamonds.handle(call)
            call.method == "GET" && p == "/ai/providers" ->
                ok(JSONObject().put("providers", JSONArray(listOf("appmint", "openai", "claude"))))
            call.method == "GET" && p == "/ai/balance" -> ok(JSONObject().put("creditsRemaining", balanceOf(call.query["userId"].orEmpty())))
            p == "/ai/credits/empty-refund" -> ok(JSONObject().put("enabled", false).put("refunded", 0)
                .put("creditsRemaining", balanceOf(call.json.optString("userId"))))
            p == "/ai/chat" || p == "/ai/agent" -> backend(call)
            p == "/ai/quote" -> { quotes += call.json; ok(JSONObject().put("mints", costPerCall * (1 + call.json.optJSONArray("messages").toString().length / 4000))) }
            call.method == "GET" && p.endsWith("/models") -> {
                val key = if (p == "/v1/models" && call.headers.containsKey("x-api-key")) call.headers["x-api-key"].orEmpty() else bearer(call)
                if (!keyOk(key)) invalidKey() else ok(JSONObject().put("data", JSONArray().put(JSONObject().put("id", "stand-in-model"))))
            }
            p.endsWith("/chat/completions") -> {
                if (!keyOk(bearer(call))) invalidKey() else openAi(call.json, null)
            }
            p == "/v1/messages" -> {
                if (!keyOk(call.headers["x-api-key"].orEmpty())) invalidKey() else anthropic(call.json)
            }
            else -> error(404, "not_found", p)
        }
    }

    fun balanceOf(user: String): Int = balances.getOrPut(user) { startingCredits }

    private fun bearer(call: Call) = call.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
    private fun keyOk(key: String) = key.isNotBlank() && (keys.isEmpty() || key in keys)
    private fun invalidKey() = json(401, JSONObject().put("error", JSONObject().put("message", "Invalid API key").put("type", "invalid_request_error")))

    private fun backend(call: Call): Reply {
        val body = call.json
        val user = body.optString("userId")
        if (user.isBlank()) return error(401, "missing_user")
        val balance = balanceOf(user)
        if (balance < costPerCall) {
            return json(402, JSONObject().put("error", "insufficient_credits").put("balance", balance).put("needed", costPerCall))
        }
        balances[user] = balance - costPerCall
        return openAi(body, JSONObject().put("creditsUsed", costPerCall).put("creditsRemaining", balance - costPerCall))
    }

    /** A directive or default tool call to make now, as (name, args), or null for a text reply. */
    private fun nextToolCall(userTexts: List<String>, toolNames: List<String>, toolSchemas: List<JSONObject>, results: Int, forced: String?): Pair<String, JSONObject>? {
        val directives = userTexts.flatMap { it.lines() }.mapNotNull { line ->
            val m = Regex("""^\s*tool:(\w+)\s*(\{.*\})?\s*$""").find(line) ?: return@mapNotNull null
            m.groupValues[1] to JSONObject(m.groupValues[2].ifBlank { "{}" })
        }
        if (directives.isNotEmpty()) {
            val next = directives.getOrNull(results) ?: return null
            return if (next.first in toolNames) next else null
        }
        if (toolNames.isEmpty() || results > 0) return null
        val i = forced?.let { toolNames.indexOf(it) }?.takeIf { it >= 0 } ?: 0
        val args = JSONObject()
        val required = toolSchemas[i].optJSONArray("required") ?: JSONArray()
        for (k in 0 until required.length()) args.put(required.getString(k), "x")
        return toolNames[i] to args
    }

    private fun textOf(content: Any?): String = when (content) {
        is String -> content
        is JSONArray -> (0 until content.length()).joinToString("") {
            val b = content.optJSONObject(it)
            if (b?.optString("type") == "text") b.optString("text") else ""
        }
        else -> ""
    }

    private fun openAi(body: JSONObject, meta: JSONObject?): Reply {
        requests += body
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val userTexts = ArrayList<String>()
        var results = 0
        var chars = 0
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            val text = textOf(m.opt("content"))
            chars += text.length
            when (m.optString("role")) {
                "user" -> userTexts += text
                "tool" -> results++
            }
        }
        val tools = body.optJSONArray("tools") ?: JSONArray()
        val fns = (0 until tools.length()).map { tools.getJSONObject(it).getJSONObject("function") }
        val forced = body.optJSONObject("tool_choice")?.optJSONObject("function")?.optString("name")
        val tc = nextToolCall(userTexts, fns.map { it.getString("name") }, fns.map { it.optJSONObject("parameters") ?: JSONObject() }, results, forced)
        val message = JSONObject().put("role", "assistant")
        val text: String
        if (tc != null) {
            text = ""
            message.put("content", JSONObject.NULL)
            message.put("tool_calls", JSONArray().put(JSONObject().put("id", "call_${requests.size}").put("type", "function")
                .put("function", JSONObject().put("name", tc.first).put("arguments", tc.second.toString()))))
        } else {
            text = reply(userTexts, results)
            message.put("content", text)
        }
        val prompt = chars / 4 + 1
        val completion = (text.length + (tc?.second?.toString()?.length ?: 0)) / 4 + 1
        val usage = JSONObject().put("prompt_tokens", prompt).put("completion_tokens", completion).put("total_tokens", prompt + completion)
        if (body.optBoolean("stream") && tc == null) {
            val sse = StringBuilder()
            text.chunked(8).forEach { piece ->
                sse.append("data: ").append(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0)
                    .put("delta", JSONObject().put("content", piece)))).put("usage", JSONObject.NULL)).append("\n\n")
            }
            sse.append("data: ").append(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("delta", JSONObject()).put("finish_reason", "stop"))).put("usage", usage).apply { if (meta != null) put("appmint_meta", meta) }).append("\n\n")
            sse.append("data: [DONE]\n\n")
            return Reply(200, sse.toString(), "text/event-stream")
        }
        val out = JSONObject().put("id", "chatcmpl-${requests.size}").put("object", "chat.completion")
            .put("model", body.optString("model", body.optString("tier")))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)
                .put("finish_reason", if (tc != null) "tool_calls" else "stop")))
            .put("usage", usage)
        if (meta != null) out.put("appmint_meta", meta)
        return ok(out)
    }

    private fun anthropic(body: JSONObject): Reply {
        requests += body
        val messages = body.optJSONArray("messages") ?: JSONArray()
        val userTexts = ArrayList<String>()
        var results = 0
        var chars = 0
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            val content = m.opt("content")
            val text = textOf(content)
            chars += text.length
            if (m.optString("role") == "user") {
                if (text.isNotEmpty()) userTexts += text
                if (content is JSONArray) for (k in 0 until content.length())
                    if (content.optJSONObject(k)?.optString("type") == "tool_result") results++
            }
        }
        val tools = body.optJSONArray("tools") ?: JSONArray()
        val defs = (0 until tools.length()).map { tools.getJSONObject(it) }
        val forced = body.optJSONObject("tool_choice")?.optString("name")
        val tc = nextToolCall(userTexts, defs.map { it.getString("name") }, defs.map { it.optJSONObject("input_schema") ?: JSONObject() }, results, forced)
        val content = JSONArray()
        if (tc != null) content.put(JSONObject().put("type", "tool_use").put("id", "toolu_${requests.size}").put("name", tc.first).put("input", tc.second))
        else content.put(JSONObject().put("type", "text").put("text", reply(userTexts, results)))
        return ok(JSONObject().put("id", "msg_${requests.size}").put("type", "message").put("role", "assistant")
            .put("model", body.optString("model")).put("content", content)
            .put("stop_reason", if (tc != null) "tool_use" else "end_turn")
            .put("usage", JSONObject().put("input_tokens", chars / 4 + 1).put("output_tokens", content.toString().length / 4 + 1)))
    }

    private fun reply(userTexts: List<String>, results: Int): String = scriptedReplies.removeFirstOrNull() ?:
        "echo: " + userTexts.lastOrNull().orEmpty().lines().filterNot { it.trim().startsWith("tool:") }.joinToString("\n").trim() +
            (if (results > 0) " ($results tool results)" else "")
}
