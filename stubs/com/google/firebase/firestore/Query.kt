// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/**
 * A query over one collection. Each call returns a new query; [get] runs it against the documents
 * as they are now: filters, then order (documents missing an order field are left out, ties go by
 * document id), then the [startAfter] cursor, then [limit].
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collection: String,
    private val filters: List<Filter>,
    private val orders: List<Order>,
    private val limit: Long?,
    private val after: DocumentSnapshot?
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal enum class Op { EQUAL, GREATER, GREATER_OR_EQUAL }
    internal class Filter(val field: String, val op: Op, val value: Any?)
    internal class Order(val field: String, val direction: Direction)

    fun whereEqualTo(field: String, value: Any?): Query = with(filter = Filter(field, Op.EQUAL, MemoryStore.normalize(value)))

    fun whereGreaterThan(field: String, value: Any): Query = with(filter = Filter(field, Op.GREATER, MemoryStore.normalize(value)))

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        with(filter = Filter(field, Op.GREATER_OR_EQUAL, MemoryStore.normalize(value)))

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = with(order = Order(field, direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, collection, filters, orders, limit, after)
    }

    /** Starts after [snapshot]'s place in this query's order. */
    fun startAfter(snapshot: DocumentSnapshot): Query {
        require(snapshot.exists()) { "Can't use a DocumentSnapshot that doesn't exist for startAfter()." }
        return Query(firestore, collection, filters, orders, limit, snapshot)
    }

    fun get(): Task<QuerySnapshot> = completed { QuerySnapshot(run()) }

    private fun with(filter: Filter? = null, order: Order? = null) =
        Query(firestore, collection, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, after)

    private fun run(): List<DocumentSnapshot> {
        // As the SDK: with no explicit order, an inequality filter orders by its own field first.
        val order = orders.ifEmpty { filters.filter { it.op != Op.EQUAL }.take(1).map { Order(it.field, Direction.ASCENDING) } }
        val idDirection = order.lastOrNull()?.direction ?: Direction.ASCENDING
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for (o in order) {
                val c = MemoryStore.compare(a.second[o.field], b.second[o.field])
                if (c != 0) return@Comparator if (o.direction == Direction.ASCENDING) c else -c
            }
            val c = a.first.compareTo(b.first)
            if (idDirection == Direction.ASCENDING) c else -c
        }
        var docs = firestore.store.all(collection)
            .filter { (_, fields) -> filters.all { matches(it, fields) } && order.all { fields.containsKey(it.field) } }
            .sortedWith(comparator)
        after?.let { cursor ->
            val position = cursor.id to (cursor.data ?: emptyMap())
            docs = docs.filter { comparator.compare(it, position) > 0 }
        }
        if (limit != null) docs = docs.take(limit.toInt())
        return docs.map { (id, fields) -> DocumentSnapshot(DocumentReference(firestore, collection, id), fields) }
    }

    private fun matches(filter: Filter, fields: Map<String, Any?>): Boolean {
        if (!fields.containsKey(filter.field)) return false
        val value = fields[filter.field]
        return when (filter.op) {
            Op.EQUAL -> MemoryStore.compare(value, filter.value) == 0
            // Range filters only match values of the same type as the bound.
            Op.GREATER -> MemoryStore.rank(value) == MemoryStore.rank(filter.value) && MemoryStore.compare(value, filter.value) > 0
            Op.GREATER_OR_EQUAL -> MemoryStore.rank(value) == MemoryStore.rank(filter.value) && MemoryStore.compare(value, filter.value) >= 0
        }
    }
}
