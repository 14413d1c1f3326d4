/*
 * Collects emitted values while also supplying a value, adding acceptance checks, a subscription
 * count and reset.
 */
package app.core



interface ConflatedSink<T> : ValueSupplier<T>, FlowCollector<T> {
    fun accepts(value: T): Boolean

    fun subscriptionCount(): ValueHolder<Int>

    fun reset()

    override suspend fun emit(value: T)
}
