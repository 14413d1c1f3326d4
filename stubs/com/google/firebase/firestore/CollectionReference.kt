// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** A collection: a query over all its documents, plus document lookup and [add]. */
class CollectionReference internal constructor(firestore: FirebaseFirestore, collection: String) :
    Query(firestore, collection, emptyList(), emptyList(), null, null) {

    fun document(documentPath: String): DocumentReference {
        // As the SDK: an empty id (or one that nests a path) names no document of this collection.
        require(documentPath.isNotEmpty() && !documentPath.contains('/')) {
            "Invalid document reference. Document references must have an even number of segments, but $collection/$documentPath has an odd number"
        }
        return DocumentReference(firestore, collection, documentPath)
    }

    /** Stores [data] under a new generated id. */
    fun add(data: Any): Task<DocumentReference> {
        val ref = DocumentReference(firestore, collection, MemoryStore.newId())
        return completed { firestore.store.set(collection, ref.id, MemoryStore.fields(data), merge = false); ref }
    }
}
