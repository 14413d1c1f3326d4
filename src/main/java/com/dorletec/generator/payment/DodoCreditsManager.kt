/*
 * Asks a backend to create a checkout for a credit pack, saves the returned payment and order ids
 * in a private preferences file, and later asks the backend whether that payment has settled.
 * Network calls run on threads started with thread{}, and every callback is posted to the main
 * looper so callers can update UI directly. The preferences file is the only state shared between
 * the two steps: startCreditsPurchase writes it, and checkPendingPayment reads it and clears it
 * only after a confirmed payment.
 */
package com.dorletec.generator.payment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.DeviceIdentity
import com.dorletec.generator.data.LocalStorageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Launches a Dodo Payments credit purchase.
 *
 * Flow:
 *   1. startCreditsPurchase(email, userId, pack) → backend creates a dynamic
 *      checkout link → we open it in the device browser.
 *   2. When the user returns, call checkPendingPayment() → it polls
 *      ai-credits-status; if paid, the pending state is cleared and true is reported.
 */
class DodoCreditsManager(private val context: Context) {

    companion object {
        private const val TAG = "DodoCreditsManager"
        /**
         * This is a getter, so ApiConfig.baseUrl is read again on every request, and the fallback
         * host is used whenever it is null.
         */
        private val WORKER get() = app.core.ApiConfig.baseUrl ?: "https://api.generator.example"
        private const val PREFS = "dodo_credits_pending"
        private const val RETURN_SCHEME = "appgen"

        private const val KEY_PENDING_PAYMENT_ID = "pending_payment_id"
        private const val KEY_PENDING_ORDER_ID = "pending_order_id"
        private const val KEY_PENDING_PACK = "pending_pack"
    }

    private val storage = LocalStorageManager(context)
    /**
     * Pending ids are kept here rather than in memory, so a check can still find them after the
     * app process is restarted while the browser is open.
     */
    private val pending: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val main = Handler(Looper.getMainLooper())

    // ─── Start a checkout ─────────────────────────────────────────────────

    fun startCreditsPurchase(
        email: String,
        userId: String,
        pack: String,
        onError: (String) -> Unit
    ) {
        // Runs off the main thread because the HTTP calls below block until the server answers or
        // a timeout fires.
        thread {
            try {
                val deviceId = DeviceIdentity.getOrCreateDeviceId(context)
                val body = JSONObject()
                    .put("email", email)
                    .put("userId", userId)
                    .put("pack", pack)
                    .put("deviceId", deviceId)
                    .put("debug", false)
                    .put("returnScheme", RETURN_SCHEME)
                    .toString()

                val res = postJson("$WORKER/app/create-ai-credits-payment", body)
                val json = JSONObject(res)
                val paymentLink = json.optString("payment_link", "")
                val paymentId = json.optString("payment_id", "")
                val orderId = json.optString("order_id", "")

                // payment_id is required because the status check is keyed on it. order_id may be
                // blank and is then stored as an empty string.
                if (paymentLink.isBlank() || paymentId.isBlank()) {
                    main.post { onError("Could not start checkout. Please try again.") }
                    return@thread
                }

                // Written before the browser opens so the ids exist when the user returns. A
                // second purchase overwrites the ids of the first.
                pending.edit()
                    .putString(KEY_PENDING_PAYMENT_ID, paymentId)
                    .putString(KEY_PENDING_ORDER_ID, orderId)
                    .putString(KEY_PENDING_PACK, pack)
                    .apply()

                main.post {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not
                        // an Activity.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        onError("No browser available to open checkout.")
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a non-JSON error body, ends here. If it happens before
                // the preferences write, nothing is left pending.
                main.post { onError("Network error. Please try again.") }
            }
        }
    }

    // ─── Poll after the user returns from checkout ────────────────────────

    fun hasPendingPayment(): Boolean = pending.getString(KEY_PENDING_PAYMENT_ID, null).orEmpty().isNotBlank()

    fun checkPendingPayment(onResult: (Boolean) -> Unit) {
        val paymentId = pending.getString(KEY_PENDING_PAYMENT_ID, null)
        val orderId = pending.getString(KEY_PENDING_ORDER_ID, null)

        // With no stored payment id, false is reported without any network call.
        if (paymentId.isNullOrBlank()) {
            main.post { onResult(false) }
            return
        }

        thread {
            try {
                // For example, payment id "p 1" with a blank order id gives the query
                // "payment_id=p+1".
                val q = "payment_id=${enc(paymentId)}" +
                    if (!orderId.isNullOrBlank()) "&order_id=${enc(orderId)}" else ""
                val res = getString("$WORKER/app/ai-credits-status?$q")
                val json = JSONObject(res)
                // Both conditions must hold. For example, {"paid":true,"creditsRemaining":null}
                // counts as unpaid, so the ids are kept and a later check can try again.
                val paid = json.optBoolean("paid", false) && !json.isNull("creditsRemaining")

                if (paid) clearPending()
                main.post { onResult(paid) }
            } catch (e: Exception) {
                // Errors report false and leave the pending ids in place.
                main.post { onResult(false) }
            }
        }
    }

    private fun clearPending() {
        pending.edit()
            .remove(KEY_PENDING_PAYMENT_ID)
            .remove(KEY_PENDING_ORDER_ID)
            .remove(KEY_PENDING_PACK)
            .apply()
    }

    // ─── HTTP helpers ─────────────────────────────────────────────────────

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun getString(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
        }
        val code = conn.responseCode
        // Reading errorStream for non-2xx codes returns the error body instead of throwing. If
        // that stream is null, the !! throws, and the callers' catch blocks turn that into an
        // error result.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
    }

    private fun postJson(urlStr: String, body: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15000
            // Creating a checkout gets a longer read timeout (30 s) than the status GET (20 s).
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // Writing the body sends the request, and responseCode then waits for the reply.
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
    }
}
