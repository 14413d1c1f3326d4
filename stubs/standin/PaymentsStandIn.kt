/*
 * Stand-in for the payment checkout workers that the Dodo managers call (AI credits:
 * /app/create-ai-credits-payment, /app/ai-credits-status; Pro: /api/create-pro-payment,
 * /api/pro-status, /api/pro-restore; storage: /api/storage/create-payment,
 * /api/storage/payment-status, /api/storage/info). It creates checkouts and keeps them unpaid;
 * only test code marks one paid ([markPaid]). Checkout links point back at this server.
 */
package standin

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class PaymentsStandIn : StandInServer() {

    class Checkout(val paymentId: String, val orderId: String, val kind: String, val item: String,
                   val email: String, val deviceId: String) {
        @Volatile var paid = false
        @Volatile var paidAt: String? = null
    }

    private val seq = AtomicInteger()

    /** Checkouts created, by payment id. */
    val checkouts: MutableMap<String, Checkout> = java.util.concurrent.ConcurrentHashMap()

    /** Credit balance per user id, raised when a credits checkout is marked paid. */
    val credits: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

    /** Credits each pack brings, by pack id (the packs the pricing screen sells by card). */
    val packCredits = mapOf("appmint_ai_mini" to 50, "appmint_ai_starter" to 200, "appmint_ai_maker" to 600)

    /** Test code only: the buyer completed checkout [paymentId]; a credits checkout raises the buyer's [credits] once. */
    fun markPaid(paymentId: String, paidAt: String = "2026-12-01T10:00:00Z") {
        val c = checkouts.getValue(paymentId)
        if (c.kind == "credits" && !c.paid) credits.merge(c.deviceId, packCredits[c.item] ?: 0, Int::plus)
        c.apply { paid = true; this.paidAt = paidAt }
    }

    fun linkFor(paymentId: String) = "$url/checkout/$paymentId"

    private fun create(call: Call, kind: String, itemKey: String): Reply {
        val body = call.json
        val email = body.optString("email")
        val item = body.optString(itemKey, kind)
        if (email.isBlank() || '@' !in email) return error(400, "email_required")
        val n = seq.incrementAndGet()
        val c = Checkout("pay_$n", "ord_$n", kind, item, email, body.optString("userId", body.optString("deviceId")))
        checkouts[c.paymentId] = c
        return ok(JSONObject().put("payment_link", linkFor(c.paymentId)).put("payment_id", c.paymentId).put("order_id", c.orderId))
    }

    private fun status(call: Call, kind: String): Reply {
        val c = checkouts[call.query["payment_id"].orEmpty()]?.takeIf { it.kind == kind }
            ?: return error(404, "unknown_payment")
        if (call.query["order_id"] != null && call.query["order_id"] != c.orderId) return error(404, "unknown_order")
        return ok(JSONObject().put("paid", c.paid).apply {
            if (kind == "credits") put("creditsRemaining", if (c.paid) credits[c.deviceId] ?: 0 else JSONObject.NULL)
        })
    }

    override fun handle(call: Call): Reply = when ("${call.method} ${call.path}") {
        "POST /app/create-ai-credits-payment" -> create(call, "credits", "pack")
        "GET /app/ai-credits-status" -> status(call, "credits")
        "POST /api/create-pro-payment" -> create(call, "pro", "plan")
        "GET /api/pro-status" -> status(call, "pro")
        "GET /api/pro-restore" -> {
            val paid = checkouts.values.firstOrNull { it.kind == "pro" && it.paid && it.email == call.query["email"] }
            ok(JSONObject().put("pro", paid != null).put("paidAt", paid?.paidAt ?: JSONObject.NULL))
        }
        "POST /api/storage/create-payment" -> create(call, "storage", "plan")
        "GET /api/storage/payment-status" -> status(call, "storage")
        "GET /api/storage/info" -> {
            val plan = checkouts.values.lastOrNull { it.kind == "storage" && it.paid && it.deviceId == call.query["deviceId"] }?.item
            ok(JSONObject().put("plan", plan ?: "free").put("usedBytes", 0))
        }
        else -> if (call.method == "GET" && call.path.startsWith("/checkout/"))
            Reply(200, "<html><body>Checkout ${call.path.substringAfterLast('/')}</body></html>", "text/html")
        else error(404, "not_found")
    }
}
