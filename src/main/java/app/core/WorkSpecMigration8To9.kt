/*
 * Room migration that moves the database schema from version 8 to 9.
 */
package app.core
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.room.migration.Migration

object WorkSpecMigration8To9 : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // DEFAULT 0 gives existing rows a value for the new NOT NULL column.
        db.execSQL("ALTER TABLE workspec ADD COLUMN `run_in_foreground` INTEGER NOT NULL DEFAULT 0")
    }
}
