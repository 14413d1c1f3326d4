/*
 * Answers a question from the knowledge base in ask mode, passing the allowed topics as extra tags
 * only when supa is false.
 */
package com.dorletec.generator.ui

import app.core.KnowledgeBaseClient

internal suspend fun AiAppCreationActivity.answerInAskModeText(text: String, supa: Boolean): String = KnowledgeBaseClient.answerQuestion(context = this, question = text, mode = "ask", extraTopicTags = if (supa) emptySet() else KnowledgeBaseClient.allowedTopics)
