package com.dorletec.generator.data

import android.content.Context
import app.core.DeviceIdentity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await

/**
 * Order persistence in Firestore: one document per orderId in [OrderData.COLLECTION_NAME], tagged
 * with this device's id so that each device lists its own orders.
 */
class FirestoreManager(private val context: Context) {

    private val db = FirebaseFirestore.getInstance()

    /**
     * Stores the order under its orderId, replacing an earlier copy. OrderData keeps its deviceId
     * private, so the document is tagged with this device's id. False when the write fails.
     */
    suspend fun saveOrder(order: OrderData): Boolean {
        return try {
            db.collection(OrderData.COLLECTION_NAME).document(order.orderId).set(
                hashMapOf(
                    "orderId" to order.orderId,
                    "transactionId" to order.transactionId,
                    "deviceId" to DeviceIdentity.getOrCreateDeviceId(context),
                    "planType" to order.planType,
                    "amount" to order.amount,
                    "creditsAdded" to order.creditsAdded,
                    "paymentStatus" to order.paymentStatus,
                    "createdAt" to order.createdAt
                )
            ).await()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * This device's orders, newest first. A failed read gives an empty list.
     */
    suspend fun fetchOrders(): List<OrderData> {
        return try {
            db.collection(OrderData.COLLECTION_NAME)
                .whereEqualTo("deviceId", DeviceIdentity.getOrCreateDeviceId(context))
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .get()
                .await()
                .documents.map { doc ->
                    OrderData(
                        orderId = doc.getString("orderId") ?: doc.id,
                        transactionId = doc.getString("transactionId") ?: "",
                        deviceId = doc.getString("deviceId") ?: "",
                        planType = doc.getString("planType") ?: "",
                        amount = doc.getDouble("amount") ?: 0.0,
                        creditsAdded = doc.getLong("creditsAdded")?.toInt() ?: 0,
                        paymentStatus = doc.getString("paymentStatus") ?: "pending",
                        createdAt = doc.getLong("createdAt") ?: 0L
                    )
                }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Sets the order's paymentStatus, and its transactionId when one is given. False when the write
     * fails, as it does for an order that was never saved.
     */
    suspend fun updateOrderStatus(
        orderId: String,
        status: String,
        transactionId: String? = null
    ): Boolean {
        return try {
            val changes = hashMapOf<String, Any?>("paymentStatus" to status)
            if (transactionId != null) changes["transactionId"] = transactionId
            db.collection(OrderData.COLLECTION_NAME).document(orderId).update(changes).await()
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "FirestoreManager"
    }
}
