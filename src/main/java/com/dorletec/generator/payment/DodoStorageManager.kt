/*
 * Sends storage-plan purchase requests to a billing backend, opens the returned checkout link in a
 * browser, and later asks the backend whether that payment went through. startStoragePurchase
 * posts the email, plan and device id, then saves the returned payment id, order id and plan in
 * private prefs; checkPendingPayment reads those back to query the status endpoint and clears them
 * once the payment is paid. Every network call runs on a new background thread, and every callback
 * is posted to the main looper, so callers always get results on the UI thread.
 * checkPendingPayment only has something to check after a successful startStoragePurchase has
 * saved a payment id.
 */
package com.dorletec.generator.payment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.DeviceIdentity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

// One-time storage upgrade purchases through a Dodo Payments checkout link.
// The created payment is remembered in prefs so it can be checked later.
class DodoStorageManager(private val context: Context) {

    /**
     * The prefs hold at most one pending purchase, so starting a new checkout overwrites the ids
     * of the previous one.
     */
    private val pending: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Callbacks go through this handler so callers can update views directly from them.
     */
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "DodoStorageManager"
        private val WORKER get() = app.core.ApiConfig.baseUrl ?: "https://billing-api.example"
        private const val PREFS = "dodo_storage_pending"
        private const val KEY_PENDING_PAYMENT_ID = "pending_payment_id"
        private const val KEY_PENDING_ORDER_ID = "pending_order_id"
        private const val KEY_PENDING_PLAN = "pending_plan"
        private const val RETURN_SCHEME = "exampleapp"

        const val PLAN_1GB = "storage_1gb"
        const val PLAN_5GB = "storage_5gb"
    }

    /** Starts a one-time storage purchase checkout in the browser. */
    fun startStoragePurchase(
        email: String,
        plan: String,
        onError: (String) -> Unit
    ) {
        // Network I/O must stay off the main thread, and thread {} starts this worker at once.
        thread {
            try {
                val deviceId = DeviceIdentity.getOrCreateDeviceId(context)
                val body = JSONObject()
                    .put("email", email)
                    .put("plan", plan)
                    .put("deviceId", deviceId)
                    .put("debug", false)
                    .put("returnScheme", RETURN_SCHEME)
                    .toString()

                val raw = postJson("$WORKER/api/storage/create-payment", body)
                val json = JSONObject(raw)
                val link = json.optString("payment_link", "")
                val paymentId = json.optString("payment_id", "")
                val orderId = json.optString("order_id", "")

                // A payment id is required as well as the link, because checkPendingPayment can do
                // nothing without it; the order id may be empty and is stored as is.
                if (link.isNotBlank() && paymentId.isNotBlank()) {
                    // The ids are saved before the browser opens, so a later status check after
                    // the user returns can find them.
                    pending.edit()
                        .putString(KEY_PENDING_PAYMENT_ID, paymentId)
                        .putString(KEY_PENDING_ORDER_ID, orderId)
                        .putString(KEY_PENDING_PLAN, plan)
                        .apply()
                    main.post {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                            // Activity.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (ex: Exception) {
                            onError("No browser available to open checkout.")
                        }
                    }
                } else {
                    // Error text from the server is shown unchanged, and a blank one falls back to
                    // the generic message.
                    val err = json.optString("error", "")
                    main.post {
                        onError(if (err.isBlank()) "Could not start checkout. Please try again." else err)
                    }
                }
            } catch (e: Exception) {
                // Covers connection failures, timeouts and response bodies that are not valid
                // JSON.
                main.post { onError("Network error. Please try again.") }
            }
        }
    }

    /** Polls the payment-status endpoint for a previously-created pending payment. */
    fun checkPendingPayment(onResult: (paid: Boolean) -> Unit) {
        val paymentId = pending.getString(KEY_PENDING_PAYMENT_ID, null)
        val orderId = pending.getString(KEY_PENDING_ORDER_ID, null)
        // With no saved payment id the answer is false with no network call, and it is still
        // posted so the callback always arrives asynchronously.
        if (paymentId.isNullOrBlank()) {
            main.post { onResult(false) }
            return
        }
        thread {
            try {
                // For example, payment id "pay 1" and order id "o&2" give
                // "payment_id=pay+1&order_id=o%262"; the order part is left out when it is blank.
                val params = "payment_id=${enc(paymentId)}" +
                    if (!orderId.isNullOrBlank()) "&order_id=${enc(orderId)}" else ""
                val json = JSONObject(getString("$WORKER/api/storage/payment-status?$params"))
                val paid = json.optBoolean("paid", false)
                // Only a confirmed paid result clears the record, so a false result or an error
                // leaves it in place and the check can be repeated.
                if (paid) clearPending()
                main.post { onResult(paid) }
            } catch (e: Exception) {
                main.post { onResult(false) }
            }
        }
    }

    /** Fetches the storage info for this device, or null on a network error. */
    fun fetchStorageInfo(onResult: (JSONObject?) -> Unit) {
        thread {
            try {
                val deviceId = DeviceIdentity.getOrCreateDeviceId(context)
                val raw = getString("$WORKER/api/storage/info?deviceId=${enc(deviceId)}")
                main.post { onResult(JSONObject(raw)) }
            } catch (e: Exception) {
                main.post { onResult(null) }
            }
        }
    }

    /**
     * True only when a non-blank payment id is saved.
     */
    fun hasPendingPayment(): Boolean {
        return pending.getString(KEY_PENDING_PAYMENT_ID, null)?.isNotBlank() == true
    }

    private fun clearPending() {
        pending.edit()
            .remove(KEY_PENDING_PAYMENT_ID)
            .remove(KEY_PENDING_ORDER_ID)
            .remove(KEY_PENDING_PLAN)
            .apply()
    }

    /**
     * Form encoding: spaces become '+', and reserved characters such as '&' become percent
     * escapes.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun getString(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
        }
        val code = conn.responseCode
        // Bodies of non-2xx responses are returned too, so callers parse the server's JSON error
        // instead of getting an exception.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    private fun postJson(urlStr: String, json: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // Writing the body and then reading responseCode sends the request and waits for the
        // reply.
        conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream.bufferedReader().use { it.readText() }
    }
}
