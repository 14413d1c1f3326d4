package app.core

/**
 * A question the AI asks before it builds (the `clarify` step): its [id] keys the answer, [options]
 * are the suggested answers (empty for a free-text answer).
 */
data class ClarifyQuestion(
    val id: String,
    val question: String,
    val options: List<String> = emptyList(),
)
