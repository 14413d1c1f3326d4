package com.dorletec.generator.sandbox

/**
 * Placeholder slot for an on-device model. No implementation ships yet:
 * [generate] always raises [UnsupportedOperationException], and
 * [available] is false, so callers can branch on it.
 */
class OnDeviceModelProvider : ModelProvider {

    /** Always false: no on-device model is available. */
    val available: Boolean = false

    /** Human-readable one-line description of this provider. */
    val description: String = "On-device model (not yet available)"

    override suspend fun generate(
        messages: List<ModelProvider.TurnMessage>,
        tools: List<ModelProvider.ToolSpec>,
    ): ModelProvider.TurnResponse {
        // Throwing, instead of returning an empty TurnResponse, means a caller never gets a blank
        // reply that looks real. Check available before calling.
        throw UnsupportedOperationException(
            "On-device model is a Phase 6 merit-gated slot; no " +
                "implementation shipped yet. Callers should route to a " +
                "network-backed ModelProvider or surface an honest 'AI " +
                "generation requires connectivity' message."
        )
    }
}
