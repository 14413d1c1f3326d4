package app.core

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * AI edits of an existing app's files: reads the project's files, builds the edit request for an
 * [AddAdsRequest], and asks the app's backend ([AiChatClient.BASE_URL]) what the edit will cost.
 */
object AiEditor {

    /** The backend's price for an edit, in mints (the app's AI credits). */
    data class Quote(val mints: Int)

    /**
     * The text files of a project: the entries of a zip (without folders and the `.appmint/`
     * settings), or a single HTML file as `index.html`.
     */
    fun readFiles(source: File): Map<String, String> {
        if (!source.name.endsWith(".zip", ignoreCase = true)) return mapOf("index.html" to source.readText())
        val out = LinkedHashMap<String, String>()
        ZipFile(source).use { zip ->
            for (entry in zip.entries()) {
                if (entry.isDirectory || entry.name.startsWith(".appmint/")) continue
                out[entry.name] = zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
            }
        }
        return out
    }

    /** The edit request: the editor's system prompt, then the instruction of [request] with every file. */
    fun buildMessages(files: Map<String, String>, request: AddAdsRequest): List<ChatMessage> {
        val user = buildString {
            appendLine(request.buildPrompt())
            for ((path, text) in files) {
                appendLine()
                appendLine("// FILE: $path")
                appendLine(text)
            }
        }
        return listOf(ChatMessage("system", PromptStore.prompt("edit")), ChatMessage("user", user))
    }

    /** Asks the backend (`POST /ai/quote`) what sending [messages] as an edit costs [userId]. */
    fun requestQuote(userId: String, messages: List<ChatMessage>): Quote {
        val payload = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("requestType", "edit")
            add("messages", JsonArray().apply {
                messages.forEach { m -> add(JsonObject().apply { addProperty("role", m.role); addProperty("content", m.content) }) }
            })
        }
        val conn = (URL(AiChatClient.BASE_URL + "/ai/quote").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) throw IOException("quote: HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return Quote(JsonParser.parseString(body).asJsonObject.get("mints").asInt)
        } finally {
            conn.disconnect()
        }
    }
}
