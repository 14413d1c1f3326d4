/*
 * Holds one payment order record, whose status starts as pending and whose creation time is taken
 * when the object is built.
 */
package com.dorletec.generator.data

/**
 * Data model for the orders collection.
 */
data class OrderData(
    val orderId: String = "",
    val transactionId: String = "",
    private val deviceId: String = "",
    val planType: String = "",
    val amount: Double = 0.0,
    val creditsAdded: Int = 0,
    val paymentStatus: String = "pending",
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Name of the collection that holds these order records.
         */
        const val COLLECTION_NAME = "orders"
    }
}
