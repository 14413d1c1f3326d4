/*
 * Runs a browser-based Pro purchase against the server at WORKER and mirrors the result into
 * LocalStorageManager. startProPurchase posts the email and device id, stores the returned payment
 * and order ids in private pending preferences, then opens the payment link. checkPendingPayment
 * later reads those ids back, asks the server whether they are paid, and on success grants Pro and
 * clears them. restore and revalidate query by email instead: restore can only grant, and
 * revalidate can only revoke. All network work runs on a new background thread, and every callback
 * is posted to the main looper, so callers may touch UI inside them.
 */
package com.dorletec.generator.payment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.core.DebugLogger
import app.core.DeviceIdentity
import com.dorletec.generator.data.LocalStorageManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlin.concurrent.thread
import org.json.JSONObject

class DodoProManager(private val context: Context) {

    private val storage = LocalStorageManager(context)
    private val PREFS = "dodo_pro_pending"
    private val KEY_PENDING_PAYMENT_ID = "pending_payment_id"
    private val KEY_PENDING_ORDER_ID   = "pending_order_id"
    private val KEY_PENDING_EMAIL       = "pending_email"
    /**
     * Read through a getter on each use, so a change to ApiConfig.baseUrl takes effect on the next
     * request; a null baseUrl falls back to the fixed host.
     */
    private val WORKER get() = app.core.ApiConfig.baseUrl ?: "https://worker.example"
    private val RETURN_SCHEME = "exampleapp"
    private val pending = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Handler on the main looper; every callback in this class is delivered through it.
     */
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "DodoProManager"
    }

    /**
     * Opens Dodo Pro checkout in the browser.
     *
     * The payment_id / order_id returned by the Worker are stored in
     * SharedPreferences so [checkPendingPayment] can verify them later.
     *
     * @param onError  invoked on the MAIN thread when the Worker call fails or
     *                 no browser can open the checkout link.
     */
    fun startProPurchase(
        email: String,
        onError: (String) -> Unit
    ) {
        thread {
            try {
                val deviceId = DeviceIdentity.getOrCreateDeviceId(context)

                val json = JSONObject()
                    .put("email", email)
                    .put("deviceId", deviceId)
                    .put("debug", false)
                    .put("returnScheme", RETURN_SCHEME)
                    .toString()
                // postJson returns the error body on non-2xx statuses, so a failing reply reaches
                // JSONObject here; an empty or non-JSON body throws and lands in the outer catch
                // as a network error.
                val resp = postJson("$WORKER/api/create-pro-payment", json)
                val root = JSONObject(resp)
                val paymentLink = root.optString("payment_link", "")
                val paymentId   = root.optString("payment_id", "")
                val orderId     = root.optString("order_id", "")

                // Only the link and payment id are required; a blank order_id is still stored, and
                // checkPendingPayment then leaves it out of the query.
                if (paymentLink.isBlank() || paymentId.isBlank()) {
                    main.post { onError("Could not start checkout. Please try again.") }
                    return@thread
                }

                // Persist for later verification across process death.
                pending.edit()
                    .putString(KEY_PENDING_PAYMENT_ID, paymentId)
                    .putString(KEY_PENDING_ORDER_ID, orderId)
                    .putString(KEY_PENDING_EMAIL, email)
                    .apply()

                // Open the browser.
                main.post {
                    // Runs on the main thread, so onError needs no further posting here; the
                    // pending ids stay stored even if no browser opens.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentLink))
                        // NEW_TASK is needed when context is not an Activity, since startActivity
                        // otherwise throws.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        onError("No browser available to open checkout.")
                    }
                }
            } catch (e: Exception) {
                main.post { onError("Network error. Please try again.") }
            }
        }
    }

    /**
     * Checks whether the stored pending payment has gone paid and, if so,
     * grants local Pro state and clears the pending record.
     *
     * Invokes [onResult] on the MAIN thread with paid=true only when the
     * server reported the payment as paid.
     */
    fun checkPendingPayment(onResult: (paid: Boolean) -> Unit) {
        // Read on the caller's thread before the worker thread starts; the thread lambda captures
        // these values.
        val paymentId = pending.getString(KEY_PENDING_PAYMENT_ID, null)
        val orderId   = pending.getString(KEY_PENDING_ORDER_ID, null)
        val email     = pending.getString(KEY_PENDING_EMAIL, null)

        DebugLogger.d(TAG, "checkPendingPayment: paymentId=${paymentId ?: "<none>"} orderId=${orderId ?: "<none>"}")

        // Even with nothing to verify, the result goes through the main handler, so onResult
        // always arrives asynchronously.
        if (paymentId.isNullOrBlank()) {
            // Nothing to verify.
            main.post { onResult(false) }
            return
        }

        thread {
            try {
                // Example: paymentId "p 1" and orderId null give "payment_id=p+1", since
                // URLEncoder turns spaces into plus signs and the order part is skipped.
                val qs = buildString {
                    append("payment_id=")
                    append(enc(paymentId))
                    if (!orderId.isNullOrBlank()) {
                        append("&order_id=")
                        append(enc(orderId))
                    }
                }
                val resp = getString("$WORKER/api/pro-status?$qs")
                val root = JSONObject(resp)
                val paid = root.optBoolean("paid", false)
                DebugLogger.d(TAG, "checkPendingPayment: server response paid=$paid  body=${resp.take(300)}")

                // grantPro must run before clearPending because it reads the stored order id as
                // the premium reference; in the reverse order that reference would be null.
                if (paid) {
                    grantPro(email)
                    clearPending()
                }

                main.post { onResult(paid) }
            } catch (e: Exception) {
                // Keep pending state and never revoke local Pro on failure.
                DebugLogger.e(TAG, "checkPendingPayment network failure", e)
                main.post { onResult(false) }
            }
        }
    }

    /** True when a `payment_id` is persisted from a prior unverified purchase. */
    fun hasPendingPayment(): Boolean {
        val id = pending.getString(KEY_PENDING_PAYMENT_ID, null)
        return !id.isNullOrBlank()
    }

    /** Restore premium for a previously-purchased email that lost local state. */
    fun restore(email: String, onResult: (paid: Boolean) -> Unit) {
        DebugLogger.d(TAG, "restore: email=$email")

        thread {
            try {
                // Looks up by email alone, so it works when no pending record is stored.
                val resp = getString("$WORKER/api/pro-restore?email=${enc(email)}")
                val root = JSONObject(resp)
                val paid = root.optBoolean("pro", false)
                DebugLogger.d(TAG, "restore: server response pro=$paid  body=${resp.take(300)}")

                // grantPro here picks up any pending order id still stored; with none, the premium
                // reference is null.
                if (paid) {
                    grantPro(email)
                    val paidAtRaw = root.optString("paidAt", "")
                    // org.json's optString returns the text "null" for a JSON null, so that value
                    // is filtered out along with blanks.
                    val paidAtStr = paidAtRaw.takeIf { it.isNotBlank() && it != "null" }
                    // Instant.parse accepts only ISO-8601 instants; any other text becomes null,
                    // and then no legacy access is granted.
                    val paidAtMillis: Long? = paidAtStr?.let {
                        try {
                            Instant.parse(it).toEpochMilli()
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // Compared with paidAtMillis in epoch milliseconds; a payment at or after this
                    // value, or one with no parseable time, gets Pro without the legacy grant.
                    val cutoverMillis = 1_785_888_000_000L   // 2026-08-05T00:00:00Z
                    // Purchases made before the ads cutover keep legacy ad-free access.
                    if (paidAtMillis != null && paidAtMillis < cutoverMillis) {
                        storage.grantAdMobLegacyAccess("DODO restore: paid $paidAtRaw — before ads cutover")
                    }
                }

                main.post { onResult(paid) }
            } catch (e: Exception) {
                DebugLogger.e(TAG, "restore network failure", e)
                main.post { onResult(false) }
            }
        }
    }

    /**
     * Sets three flags: Dodo Pro with the email, premium with the pending order id as reference,
     * and the pro-plan flag.
     */
    private fun grantPro(email: String?) {
        DebugLogger.d(TAG, "grantPro: setting DodoPro=true, premium=true, proPlan=true  email=${email ?: "<null>"}")
        val reference = pending.getString(KEY_PENDING_ORDER_ID, null)
        storage.setDodoPro(true, email)
        storage.setPremiumAccess(true, reference = reference)
        // Dodo purchases also grant the pro-plan flag.
        storage.setProPlanAccess(true)
    }

    /**
     * apply makes the removal visible to readers at once and writes it to disk asynchronously.
     */
    private fun clearPending() {
        pending.edit()
            .remove(KEY_PENDING_PAYMENT_ID)
            .remove(KEY_PENDING_ORDER_ID)
            .remove(KEY_PENDING_EMAIL)
            .apply()
    }

    // -- plumbing --------------------------------------------------------

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Timeouts are 15 s to connect and 20 s per read; a timeout throws, and callers treat that as
     * a network failure.
     */
    private fun getString(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        return readBody(conn)
    }

    private fun postJson(urlStr: String, json: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        // doOutput must be set before outputStream is opened; writing the body there sends the
        // request, and readBody then waits for the reply.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { os ->
            val bytes = json.toByteArray(Charsets.UTF_8)
            os.write(bytes)
        }
        return readBody(conn)
    }

    private fun readBody(conn: HttpURLConnection): String {
        val status = conn.responseCode
        // Non-2xx responses read errorStream so the server's error body is still returned;
        // errorStream can be null, which yields an empty string. A connection failure makes
        // responseCode throw, and that propagates to the caller's catch.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        if (stream != null) {
            val br = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
            return br.use { it.readText() }
        }
        return ""
    }

    /**
     * Re-checks a stored Dodo purchase against the Worker.
     *
     *   - hasDodoPro()=false or no stored email → no server call.
     *   - HTTP 200 and not Pro → clears the Dodo flag, and revokes premium
     *     only when no pro-plan access is present.
     *   - Any other HTTP status or network error → Pro state preserved.
     */
    fun revalidate() {
        val hadDodo = storage.hasDodoPro()
        DebugLogger.d(TAG, "revalidate: hasDodoPro=$hadDodo  email=${storage.getDodoProEmail() ?: "<null>"}")
        if (!hadDodo) {
            return
        }
        val email = storage.getDodoProEmail()
        if (email == null) {
            DebugLogger.w(TAG, "revalidate aborted: hasDodoPro=true but no email stored")
            return
        }
        thread {
            try {
                val (status, body) = getStringWithCode(
                    "$WORKER/api/pro-restore?email=${enc(email)}"
                )
                DebugLogger.d(TAG, "revalidate: HTTP $status  body=${body.take(300)}")
                // Only a 200 answer can revoke. Example: a 500 whose body is {"pro":false} changes
                // nothing, because the body is parsed only after this status check.
                if (status == 200) {
                    val root = JSONObject(body)
                    if (!root.optBoolean("pro", false)) {
                        DebugLogger.w(TAG, "revalidate: server says NOT PAID — revoking DodoPro (will also revoke premium unless Play sync active)")
                        storage.setDodoPro(false)
                        // The Dodo flag is already cleared at this point; premium is dropped only
                        // when hasProPlanAccess is false.
                        if (!storage.hasProPlanAccess()) {
                            storage.setPremiumAccess(false)
                        } else {
                            DebugLogger.d(TAG, "revalidate: keeping premium=true because hasProPlanAccess()=true (Play sync)")
                        }
                    } else {
                        DebugLogger.d(TAG, "revalidate: server confirms still Pro — no change")
                    }
                }
            } catch (e: Exception) {
                DebugLogger.w(
                    TAG,
                    "revalidate skipped (network): ${e.message}  (Pro state preserved)",
                    e
                )
            }
        }
    }

    private fun getStringWithCode(urlStr: String): Pair<Int, String> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        // responseCode is read before readBody; HttpURLConnection caches it, so readBody's second
        // read returns the same status without sending a new request.
        val status = conn.responseCode
        val body = readBody(conn)
        return Pair(status, body)
    }
}
