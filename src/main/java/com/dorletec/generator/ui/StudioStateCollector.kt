package com.dorletec.generator.ui

/** Collector shim that forwards studio generation states into the host activity. */
class StudioStateCollector(private val activity: AiAppCreationActivity) : kotlinx.coroutines.flow.FlowCollector<com.dorletec.generator.ai.gen.GenerationState> {
    override suspend fun emit(value: com.dorletec.generator.ai.gen.GenerationState) {
        // There is no dispatcher switch here; emit runs wherever the flow is collected.
        activity.renderGenerationState(value)
    }
}
