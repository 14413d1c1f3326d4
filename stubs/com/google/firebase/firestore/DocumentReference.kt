// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/** One document of a collection, which may or may not exist yet. */
class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    val path: String get() = "$collection/$id"

    fun get(): Task<DocumentSnapshot> =
        completed { DocumentSnapshot(this, firestore.store.read(collection, id)) }

    /** Replaces the whole document with [data]. */
    fun set(data: Any): Task<Void> =
        completedWrite { firestore.store.set(collection, id, MemoryStore.fields(data), merge = false) }

    /** With [SetOptions.merge], fields that [data] does not name are kept. */
    fun set(data: Any, options: SetOptions): Task<Void> =
        completedWrite { firestore.store.set(collection, id, MemoryStore.fields(data), options.merge) }

    /** Field/value pairs; fails with NOT_FOUND when the document does not exist. */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = completedWrite {
        require(moreFieldsAndValues.size % 2 == 0) {
            "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values"
        }
        val changes = linkedMapOf<String, Any?>(field to value)
        for (i in moreFieldsAndValues.indices step 2) {
            val name = moreFieldsAndValues[i]
            require(name is String) { "Excepted field name at argument position ${i + 3} but got $name in call to update" }
            changes[name] = moreFieldsAndValues[i + 1]
        }
        firestore.store.update(collection, id, MemoryStore.fields(changes))
    }

    fun update(data: Map<String, Any?>): Task<Void> =
        completedWrite { firestore.store.update(collection, id, MemoryStore.fields(data)) }

    fun delete(): Task<Void> = completedWrite { firestore.store.delete(collection, id) }

    /** The listener hears the current document at once (on the main thread) and after each write. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.store.listen(collection, id) { data -> listener.onEvent(DocumentSnapshot(this, data), null) }
}
