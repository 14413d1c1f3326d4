// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

/** How [DocumentReference.set] writes: merge keeps the fields the data does not name. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
