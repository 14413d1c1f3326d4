package com.dorletec.generator.ui

import app.core.AiAgentClient
import app.core.ToolDefinitions

/**
 * Same single round as data questions; a null model becomes an empty string.
 */
internal suspend fun AiAppCreationActivity.answerInAskModeRound(transport: AiAgentClient, model: String?, history: List<AiAgentClient.TurnMessage>, tools: ToolDefinitions): AiAgentClient.RoundResult = transport.oneRoundDefault(provider, model.orEmpty(), history, tools)
