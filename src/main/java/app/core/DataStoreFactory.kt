package app.core

import java.io.File

object DataStoreFactory {
  /**
   * Creates a [DataStore] for the file that [produceFile] returns. Without a [corruptionHandler]
   * the default one is used.
   */
  fun <T> create(
    serializer: Serializer<T>,
    corruptionHandler: ProducedDataSource<T>? = null,
    migrations: List<DataMigration<T>> = emptyList(),
    scope: CoroutineScope = CoroutineScopeFactory.create(Dispatchers.io() + CoroutineScopes.create()),
    produceFile: () -> File,
  ): DataStore<T> {
    val handler = corruptionHandler ?: DefaultDataSource()
    val initTasks = listOf(MigrationInitializer.create(migrations))

    return DataStoreImpl(produceFile, serializer, initTasks, handler, scope)
  }
}
