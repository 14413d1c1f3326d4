package app.core

class WorkTokenStore : WorkSpecStore {
    private val tokens: MutableMap<WorkGenerationId, IdentifierHolder> = mutableMapOf()

    override fun hasToken(id: WorkGenerationId): Boolean = id in tokens

    override fun getOrCreateToken(id: WorkGenerationId): IdentifierHolder = tokens.getOrPut(id) { IdentifierHolder(id) }

    override fun removeToken(id: WorkGenerationId): IdentifierHolder? = tokens.remove(id)

    /**
     * filterKeys builds a separate map, so removing from tokens while mapping is allowed.
     */
    override fun remove(workSpecId: String): List<IdentifierHolder> = tokens.filterKeys { it.workSpecId == workSpecId }
        .keys
        .map { tokens.remove(it)!! }
}
