/*
 * Finds the chat id for a Telegram bot token by reading up to ten recent updates with getUpdates,
 * and returns it as the detail of a ValidationResult. A bad status, an unparseable body, ok=false,
 * no usable message or a thrown exception each come back as a failed result with a message.
 */
package app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves a Telegram chat id from the bot's recent messages via `getUpdates`.
 */
suspend fun detectTelegramChatId(token: String): ApiKeyValidator.ValidationResult = withContext(Dispatchers.IO) {
    try {
        val (status, body) = ApiKeyValidator.fetchGet(
            "https://api.telegram.org/bot$token/getUpdates?limit=10",
        )
        val json = runCatching { JSONObject(body) }.getOrNull()
        // The reply counts only if the status is 2xx, the body parses and Telegram's ok flag is
        // true; otherwise Telegram's description is shown when present.
        if (status !in 200..299 || json == null || !json.optBoolean("ok")) {
            val why = json?.optString("description")?.takeIf { it.isNotBlank() }
                ?: "Telegram rejected the token (HTTP $status)."
            ApiKeyValidator.ValidationResult(false, null, why)
        } else {
            // Walk the updates from the newest backwards and take the first chat id found.
            val result = json.getJSONArray("result")
            var chatId: Long? = null
            // The index runs from length-1 down to 0, and an update without message.chat.id yields
            // 0, which is skipped. With three updates where only index 1 has a chat, index 2 is
            // skipped and index 1's id is returned.
            for (i in result.length() - 1 downTo 0) {
                val id = result.getJSONObject(i).optJSONObject("message")
                    ?.optJSONObject("chat")?.optLong("id", 0L) ?: 0L
                if (id != 0L) { chatId = id; break }
            }
            if (chatId != null) {
                ApiKeyValidator.ValidationResult(true, chatId.toString(), null)
            } else {
                ApiKeyValidator.ValidationResult(
                    false,
                    null,
                    "No messages found — open Telegram, send your bot any message, then tap Detect again.",
                )
            }
        }
    } catch (e: Exception) {
        // Exceptions become a failed result, including the one getJSONArray throws when an ok
        // reply has no result array.
        ApiKeyValidator.ValidationResult(false, null, "Could not reach Telegram: ${e.message}")
    }
}
