package com.dorletec.generator.ui

import app.core.AiAgentClient
import app.core.AiProvider
import com.google.gson.JsonArray

// Runs one planning round on the Sonnet tier with an empty tool list.
internal class FrontierPlanRequest(
    private val transport: AiAgentClient,
    private val activity: AiAppCreationActivity,
    private val history: List<AiAgentClient.TurnMessage>,
) {
    /**
     * The empty JsonArray offers no tools, and the provider is always APPMINT whatever produced
     * the history.
     */
    suspend fun run(): AiAgentClient.RoundResult =
        transport.oneRound(
            AiProvider.APPMINT, activity.WORKER_CLAUDE_SONNET_TIER,
            history, JsonArray(),
        )
}
