package app.core

/** Collects this flow, discarding every emitted value. */
suspend fun Flow<*>.collectIgnoring() = collect(NoopFlowCollector)

/** Maps every value through [action] with [mapLatest] and collects the result without buffering. */
suspend fun <T> Flow<T>.collectEach(
    action: suspend (T) -> Unit
): Unit = mapLatest(action).buffer(0).collectIgnoring()

/** Emits every value of [flow] into this collector after checking that it is still active. */
suspend fun <T> FlowCollector<T>.collectInto(
    flow: Flow<T>
) {
    // A cancelled caller fails here before any value of flow is collected.
    ensureActive()
    flow.collect(this)
}

/** Launches collection of [flow] inside [scope] and returns the launched job. */
fun <T> launchCollection(
    flow: Flow<T>,
    scope: CoroutineScope
): CoroutineJob = scope.launch {
    // Values are dropped, and the job ends when the flow completes or fails.
    flow.collectIgnoring()
}
