/*
 * Room migration from schema 4 to 5 that adds two non-null integer columns to `workspec`.
 */
package app.core

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.room.migration.Migration

/**
 * Migration from version 4 to 5.
 */
object WorkSpecMigration4To5 : Migration(4, 5) {

    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite requires a default value when adding a NOT NULL column, so existing rows receive
        // -1.
        db.execSQL("ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` INTEGER NOT NULL DEFAULT -1")
        db.execSQL("ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` INTEGER NOT NULL DEFAULT -1")
    }
}
