package app.core

/** A stream whose values are delivered to the collector passed to [collect]. */
interface Flow<out T> {
    suspend fun collect(collector: FlowCollector<T>)
}
