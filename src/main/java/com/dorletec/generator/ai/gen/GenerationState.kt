package com.dorletec.generator.ai.gen

import app.core.ClarifyQuestion

/**
 * Lifecycle of an AI generation run, exposed as a hot [kotlinx.coroutines.flow.StateFlow]
 * by [GenerationController].
 */
sealed interface GenerationState {
    /** No run in flight. */
    data object Idle : GenerationState

    /** In-flight state while a run is not waiting on a question. */
    data class Generating(val phase: String) : GenerationState

    /**
     * Suspended on a `clarify` question. [checkpointId] retires stale replies
     * against a later prompt.
     */
    data class AwaitingClarify(
        val checkpointId: Long,
        val questions: List<ClarifyQuestion>,
    ) : GenerationState

    /**
     * Suspended awaiting the user's plan decision.
     */
    data class AwaitingPlanDecision(
        val checkpointId: Long,
    ) : GenerationState

    /** True for every state except [Idle]. */
    val isActive: Boolean get() = this !is Idle
}
