// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

/** Sentinel values resolved when a write is applied. */
sealed class FieldValue {
    /** Adds [operand] to the stored number; a missing or non-numeric field becomes [operand]. */
    internal class NumericIncrement(val operand: Number) : FieldValue()

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = NumericIncrement(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = NumericIncrement(l)
    }
}
