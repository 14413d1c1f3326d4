/*
 * Adapts an SQLiteProgram to StatementBinder by passing each bind call and close straight through,
 * and the open class leaves the program reachable to subclasses.
 */
package app.core

import android.database.sqlite.SQLiteProgram

open class SqliteStatementBinder(
  protected val program: SQLiteProgram,
) : StatementBinder {
  /**
   * Indexes pass through unchanged, so they follow SQLite's 1-based parameter numbering.
   */
  override fun bindDouble(index1: Int,value: Double) {
    program.bindDouble(index1, value)
  }

  override fun bindString(index1: Int,value: String) {
    program.bindString(index1, value)
  }

  override fun bindLong(index1: Int,value: Long) {
    program.bindLong(index1, value)
  }

  override fun bindBlob(index1: Int,value: ByteArray) {
    program.bindBlob(index1, value)
  }

  override fun bindNull(index1: Int) {
    program.bindNull(index1)
  }

  override fun close() {
    program.close()
  }


}
