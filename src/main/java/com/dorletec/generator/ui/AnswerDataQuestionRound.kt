package com.dorletec.generator.ui

import app.core.AiAgentClient
import app.core.ToolDefinitions

/**
 * Runs exactly one agent round; a null model is passed on as an empty string.
 */
internal suspend fun AiAppCreationActivity.answerDataQuestionRound(transport: AiAgentClient, model: String?, history: List<AiAgentClient.TurnMessage>, tools: ToolDefinitions): AiAgentClient.RoundResult = transport.oneRoundDefault(provider, model.orEmpty(), history, tools)
