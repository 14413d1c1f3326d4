/*
 * Binds one entity into a shared Room statement and runs it, returning executeUpdateDelete's
 * affected-row count; the statement is always released, even when binding or execution throws.
 */
package app.core
import androidx.sqlite.db.SupportSQLiteStatement
import androidx.room.SharedSQLiteStatement
import androidx.room.RoomDatabase


abstract class EntityInserter<T : Any>(database: RoomDatabase) : SharedSQLiteStatement(database) {
    protected abstract fun bindEntity(statement: SupportSQLiteStatement, entity: T?)

    fun insertAndGetId(entity: T?): Int {
        val statement = acquire()
        return try {
            bindEntity(statement, entity)
            statement.executeUpdateDelete()
        } finally {
            release(statement)
        }
    }
}
