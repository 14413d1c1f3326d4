package com.dorletec.generator.ui

import app.core.AiChatClient
import app.core.AiResponse
import app.core.ChatMessage

/** Repair request for edit blocks that could not be applied; streamed text is ignored. */
internal suspend fun AiAppCreationActivity.recoverFailedEditBlocksResponse(
    client: AiChatClient, msgs: List<ChatMessage>, model: String, maxTokens: Int,
): AiResponse {
    // The callback ignores streamed text; only the returned response is used, within the repair
    // output budget.
    return client.chat(
        msgs, model, maxTokens = repairOutputBudget(maxTokens),
    ) { /* quiet repair turn */ }
}
