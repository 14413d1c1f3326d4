package app.core

/** A finished chat reply: its text, the tokens it used and, on the app's backend, the credits left. */
data class AiResponse(
    val text: String,
    val reasoning: String = "",
    val tokensUsed: Int = 0,
    val credits: Int? = null,
)
