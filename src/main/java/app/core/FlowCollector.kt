/*
 * Suspending receiver to which a flow emits each value in turn.
 */
package app.core

fun interface FlowCollector<in T> {
  suspend fun emit(value: T)
}
