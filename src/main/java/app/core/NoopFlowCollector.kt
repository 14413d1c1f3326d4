/*
 * Shared collector that discards every emitted value without doing anything.
 */
package app.core

object NoopFlowCollector : FlowCollector<Any> {
    public override suspend fun emit(value: Any) {
    }
}
