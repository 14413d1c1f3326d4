/*
 * Database configuration hook whose default onConfigure does nothing.
 */
package app.core
import androidx.sqlite.db.SupportSQLiteDatabase

interface DbCallback {
    fun onConfigure(db: SupportSQLiteDatabase) {}
}
