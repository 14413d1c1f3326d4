package com.dorletec.generator.sandbox

/**
 * The AI chat's call-out surface to a language model. Implementations are
 * swappable; this interface is just the model round-trip.
 */
interface ModelProvider {
    /**
     * jsonSchema is carried as raw text, so nothing here parses or checks that it is valid JSON
     * Schema.
     */
    data class ToolSpec(
        val name: String,
        val description: String,
        /** JSON Schema for input args, as a single string. */
        val jsonSchema: String,
    )

    data class ToolCall(
        val name: String,
        val argumentsJson: String,
        val id: String,
    )

    /**
     * toolCalls and toolCallId have defaults, so a plain text message needs only role and content.
     */
    data class TurnMessage(
        val role: String,
        val content: String,
        val toolCalls: List<ToolCall> = emptyList(),
        val toolCallId: String? = null,
    )

    /**
     * The three token counts are whatever this single round-trip reports; nothing here sums them
     * across turns.
     */
    data class TurnResponse(
        val text: String,
        val toolCalls: List<ToolCall>,
        val promptTokens: Int,
        val completionTokens: Int,
        val cachedTokens: Int,
    )

    /**
     * Round-trip once with the messages so far and the available tools.
     */
    suspend fun generate(
        messages: List<TurnMessage>,
        tools: List<ToolSpec>,
    ): TurnResponse

    /** The name shown for this model in logs. */
    fun label(): String = javaClass.simpleName
}
