// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

/** Handle of a snapshot listener; [remove] stops further events. */
fun interface ListenerRegistration {
    fun remove()
}
