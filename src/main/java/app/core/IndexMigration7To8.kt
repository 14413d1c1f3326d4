package app.core

import app.core.nu4

object IndexMigration7To8 : nu4(7, 8) {
  override fun a(db: Database) {
    // IF NOT EXISTS makes a rerun harmless when the index already exists.
    db.execSql("""
    CREATE INDEX IF NOT EXISTS `index_WorkSpec_period_start_time` ON `workspec`(`period_start_time`)
    """)
  }
}
