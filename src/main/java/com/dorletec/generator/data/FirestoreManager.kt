package com.dorletec.generator.data

import android.content.Context

/**
 * Order persistence; all operations are currently stubs that report success.
 */
class FirestoreManager(private val context: Context) {

    /**
     * Nothing is stored, yet callers always see success.
     */
    suspend fun saveOrder(order: OrderData): Boolean {
        return true
    }

    /**
     * Callers always receive an empty list.
     */
    suspend fun fetchOrders(): List<OrderData> {
        return emptyList()
    }

    suspend fun updateOrderStatus(
        orderId: String,
        status: String,
        transactionId: String? = null
    ): Boolean {
        return true
    }

    companion object {
        private const val TAG = "FirestoreManager"
    }
}
