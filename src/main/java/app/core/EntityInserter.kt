package app.core

import app.core.hm7
import app.core.hy6
import app.core.l58

abstract class EntityInserter<T : Any>(database: hy6) : hm7(database) {
    protected abstract fun bindEntity(statement: l58, entity: T?)

    fun insertAndGetId(entity: T?): Int {
        val statement = b()
        return try {
            bindEntity(statement, entity)
            statement.y()
        } finally {
            // The statement from b() is released even if binding or y() throws.
            h(statement)
        }
    }
}
