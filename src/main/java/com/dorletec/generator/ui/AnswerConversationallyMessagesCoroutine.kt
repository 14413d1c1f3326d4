package com.dorletec.generator.ui

import app.core.KnowledgeBaseClient

/**
 * Builds the reply to a conversational message in "ask" mode. No topics
 * are allowed while Supabase is active for this prompt.
 */
internal fun answerConversationallyMessagesCoroutine(activity: AiAppCreationActivity, userText: String): String {
    // Despite its name this is not a suspend function, so it runs on the caller's thread.
    return KnowledgeBaseClient.askKnowledgeBase(
        activity, userText, mode = "ask",
        allowedTopics = if (activity.isSupabaseActiveForThisPrompt()) emptySet()
        else KnowledgeBaseClient.getAllowedTopics()
    )
}
