package app.core

import androidx.work.impl.model.WorkGenerationalId

/** Start/stop tokens of the work being run, one per generation of a work spec. */
interface WorkSpecStore {
    fun hasToken(id: WorkGenerationalId): Boolean
    fun getOrCreateToken(id: WorkGenerationalId): IdentifierHolder?
    fun removeToken(id: WorkGenerationalId): IdentifierHolder?
    fun remove(workSpecId: String): List<IdentifierHolder>
}
