// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

/**
 * One run of [FirebaseFirestore.runTransaction]. Reads see the store as it stands; writes wait and
 * are applied in order when the function returns, all under the store's lock; if one fails, none
 * stays.
 */
class Transaction internal constructor() {

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    private val writes = mutableListOf<() -> com.google.android.gms.tasks.Task<Void>>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.get().result

    fun set(documentRef: DocumentReference, data: Any): Transaction = apply { writes += { documentRef.set(data) } }

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        apply { writes += { documentRef.update(field, value, *moreFieldsAndValues) } }

    fun delete(documentRef: DocumentReference): Transaction = apply { writes += { documentRef.delete() } }

    internal fun commit() {
        for (write in writes) write().exception?.let { throw it }
    }
}
