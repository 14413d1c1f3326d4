/*
 * Keeps one IdentifierHolder per WorkGenerationalId in an in-memory map, creating holders on
 * demand and removing them one id at a time or for every generation of a work spec.
 */
package app.core
import androidx.work.impl.model.WorkGenerationalId

class WorkTokenStore : WorkSpecStore {
    private val tokens: MutableMap<WorkGenerationalId, IdentifierHolder> = mutableMapOf()

    override fun hasToken(id: WorkGenerationalId): Boolean = id in tokens

    override fun getOrCreateToken(id: WorkGenerationalId): IdentifierHolder = tokens.getOrPut(id) { IdentifierHolder(id) }

    override fun removeToken(id: WorkGenerationalId): IdentifierHolder? = tokens.remove(id)

    /**
     * Matching keys are copied out first, so removals do not change the map while it is being
     * filtered.
     */
    override fun remove(workSpecId: String): List<IdentifierHolder> = tokens.filterKeys { it.workSpecId == workSpecId }
        .keys
        .map { tokens.remove(it)!! }
}
