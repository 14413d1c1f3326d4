/*
 * Runs one ask-mode agent round through the transport with the activity's provider, sending a null
 * model as empty.
 */
package com.dorletec.generator.ui

import app.core.AiAgentClient
import com.google.gson.JsonArray

internal suspend fun AiAppCreationActivity.answerInAskModeRound(transport: AiAgentClient, model: String?, history: List<AiAgentClient.TurnMessage>, tools: JsonArray): AiAgentClient.RoundResult = transport.oneRound(provider, model.orEmpty(), history, tools)
