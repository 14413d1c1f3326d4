/*
 * The diamond wallet routes of the app's own backend (ApiConfig.baseUrl), served by AiStandIn:
 * GET /diamonds (state), POST /diamonds/earn, /diamonds/spend, /diamonds/refund, /diamonds/noad,
 * /diamonds/adevent and /diamonds/entitle (ad-free purchase tokens). It keeps a wallet per
 * device id: a starting balance, a daily earn cap, a cost per action (`rules`), spent
 * transactions (a txId spends once; a refund returns a spend once) and one free no-ad unlock a day.
 */
package standin

import org.json.JSONObject

class DiamondsBackend {

    class Wallet(var balance: Int) {
        var earnedToday = 0
        var freeNoAdLeft = 1
        val spent = LinkedHashMap<String, Int>()
        val refunded = HashSet<String>()
    }

    var startingDiamonds = 3
    var earnCap = 10
    var freePerDay = 1
    val rules = linkedMapOf("build" to 1, "update" to 1, "remote_update" to 1, "push_send" to 1,
        "inapp_save" to 1, "ai_export" to 1, "ai_answer" to 1)
    val wallets = HashMap<String, Wallet>()
    /** Ad events received (event names), and the purchase tokens registered for ad-free. */
    val adEvents = mutableListOf<String>()
    val entitled = mutableListOf<JSONObject>()

    fun wallet(deviceId: String) = wallets.getOrPut(deviceId) { Wallet(startingDiamonds) }

    fun handle(call: StandInServer.Call): StandInServer.Reply {
        val body = if (call.method == "POST") call.json else JSONObject()
        val device = (call.query["deviceId"] ?: body.optString("deviceId")).orEmpty()
        if (call.path == "/diamonds/entitle") { entitled += body; return ok(JSONObject().put("ok", true)) }
        if (device.isBlank()) return reply(400, JSONObject().put("error", "device_required"))
        val w = wallet(device)
        return when (call.path) {
            "/diamonds" -> ok(state(w).put("earnedToday", w.earnedToday).put("earnCap", earnCap)
                .put("rules", JSONObject(rules as Map<*, *>)).put("freePerDay", freePerDay))
            "/diamonds/earn" ->
                if (w.earnedToday >= earnCap) reply(429, JSONObject().put("error", "earn_cap").put("earnCap", earnCap))
                else { w.earnedToday++; w.balance++; ok(state(w).put("earnedToday", w.earnedToday)) }
            "/diamonds/spend" -> {
                val tx = body.optString("txId")
                val cost = rules[body.optString("reason")] ?: 1
                when {
                    tx.isBlank() -> reply(400, JSONObject().put("error", "bad_tx"))
                    tx in w.spent -> ok(state(w).put("ok", true).put("duplicate", true))
                    w.balance < cost -> reply(402, JSONObject().put("error", "no_diamonds").put("balance", w.balance))
                    else -> { w.balance -= cost; w.spent[tx] = cost; ok(state(w).put("ok", true)) }
                }
            }
            "/diamonds/refund" -> {
                val tx = body.optString("txId")
                val cost = w.spent[tx] ?: return reply(404, JSONObject().put("error", "unknown_tx"))
                if (w.refunded.add(tx)) w.balance += cost
                ok(state(w))
            }
            "/diamonds/noad" ->
                if (w.freeNoAdLeft > 0) { w.freeNoAdLeft--; ok(state(w).put("granted", true)) }
                else ok(JSONObject().put("granted", false).put("reason", "daily_free_used"))
            "/diamonds/adevent" -> { adEvents += body.optString("event"); ok(JSONObject().put("ok", true)) }
            else -> reply(404, JSONObject().put("error", "not_found"))
        }
    }

    private fun state(w: Wallet) = JSONObject().put("balance", w.balance)
    private fun ok(o: JSONObject) = reply(200, o)
    private fun reply(code: Int, o: JSONObject) = StandInServer.Reply(code, o.toString())

}
