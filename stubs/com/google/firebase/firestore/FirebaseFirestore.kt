// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
// An in-memory document store shared by the whole process; see FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/**
 * Entry point. Every [getInstance] caller gets the same instance and so the same in-memory
 * documents, which live as long as the process. Writes apply at once and their tasks are already
 * complete; snapshot listeners hear about them on the main thread, as the SDK delivers them.
 */
class FirebaseFirestore private constructor() {

    internal val store = MemoryStore()

    fun collection(collectionPath: String): CollectionReference {
        require(collectionPath.isNotEmpty() && !collectionPath.contains('/')) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $collectionPath has an even number"
        }
        return CollectionReference(this, collectionPath)
    }

    /** Runs [updateFunction] and its writes while no other write can come between. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        completed { store.atomically { Transaction().let { tx -> updateFunction.apply(tx).also { tx.commit() } } } }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}
