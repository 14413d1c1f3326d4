package app.core

/**
 * Migrates data of type [T] from an old schema to a new one.
 */
interface DataMigration<T> {
  /**
   * If the migration should be run.
   */
  suspend fun shouldMigrate(currentData: T): Boolean

  /**
   * Perform the migration from the current data.
   */
  suspend fun migrate(currentData: T): T

  /**
   * After the data is updated, perform any additional clean-up required (such as removing files
   * on disk).
   */
  suspend fun cleanUp()
}
