/*
 * Joins two flows into one that emits transform's result over their values, through combineFlows
 * with an array factory that returns null.
 */
package app.core

public fun <T1, T2, R> zipFlows(
    first: Flow<T1>, second: Flow<T2>, transform: suspend (T1, T2) -> R
): Flow<R> {
    return object : Flow<R> {
        override suspend fun collect(collector: FlowCollector<R>) {
            combineFlows(
                collector,
                arrayOf(first, second),
                emptyArrayFactory<Any?>()
            ) { array ->
                emit(transform(array[0] as T1, array[1] as T2))
            }
        }
    }
}

private fun <T> emptyArrayFactory(): () -> Array<T>? = EmptyArrayProvider
