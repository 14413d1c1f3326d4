/*
 * Room migration from schema 7 to 8 that only adds an index on period_start_time.
 */
package app.core
import androidx.sqlite.db.SupportSQLiteDatabase

import androidx.room.migration.Migration

object IndexMigration7To8 : Migration(7, 8) {
  override fun migrate(db: SupportSQLiteDatabase) {
    // IF NOT EXISTS keeps a rerun from failing on an existing index.
    db.execSQL("""
    CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `workspec`(`period_start_time`)
    """)
  }
}
