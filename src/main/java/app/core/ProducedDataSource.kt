/*
 * Produces each value by running the stored builder with the supplied DataScope as receiver.
 */
package app.core

class ProducedDataSource<T>(
    private val produceNewData: DataScope.() -> T
) : DataSource<T> {
    override suspend fun produce(ex: DataScope): T {
        return produceNewData.invoke(ex)
    }
}
