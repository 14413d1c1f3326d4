package app.core

import app.core.h58
import app.core.nu4

/**
 * Migration from version 4 to 5.
 */
object WorkSpecMigration4To5 : nu4(4, 5) {

    override fun a(db: h58) {
        // Existing rows receive -1; a NOT NULL column added by ALTER TABLE needs a default.
        db.t("ALTER TABLE workspec ADD COLUMN `trigger_content_update_delay` INTEGER NOT NULL DEFAULT -1")
        db.t("ALTER TABLE workspec ADD COLUMN `trigger_max_content_delay` INTEGER NOT NULL DEFAULT -1")
    }
}
