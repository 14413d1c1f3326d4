// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

/** A failed Firestore operation, with the status code the SDK gives it. */
class FirebaseFirestoreException(detailMessage: String, val code: Code) : Exception(detailMessage) {
    enum class Code { NOT_FOUND, INVALID_ARGUMENT }
}
