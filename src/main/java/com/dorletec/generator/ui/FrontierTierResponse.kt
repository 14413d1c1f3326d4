package com.dorletec.generator.ui

import com.google.gson.JsonArray

/** Runs one frontier-tier round over the current chat transcript. */
suspend fun frontierTierResponse(transport: app.core.AiAgentClient, history: List<app.core.AiAgentClient.TurnMessage>, activity: AiAppCreationActivity): app.core.AiAgentClient.RoundResult =
    transport.oneRound(app.core.AiProvider.APPMINT, activity.WORKER_CLAUDE_SONNET_TIER, history, JsonArray())
