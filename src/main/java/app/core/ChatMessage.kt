package app.core

/** One chat turn sent to the model: role is "system", "user" or "assistant". */
data class ChatMessage(val role: String, val content: String)
