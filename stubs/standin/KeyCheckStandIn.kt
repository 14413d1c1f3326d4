/*
 * Stand-in for the payment / messaging providers' endpoints the connector key checks call
 * (ApiConfig.keyCheckApiUrl routes each host here as the first path segment): Stripe /v1/account,
 * Telegram getMe/getUpdates, Flutterwave transactions, Mercado Pago payment_methods, Resend emails,
 * Meta Graph (WhatsApp phone number, debug_token), Google's token endpoint, Sheets and Calendar.
 * Keys are known only once a test registers them; any other key is refused as the provider would.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class KeyCheckStandIn : StandInServer() {
    /** provider -> keys it accepts ("stripe", "telegram", "flutterwave", "mercadopago", "resend", "whatsapp", "google",
     *  "paystack", "razorpay" and "paypal" (ids, see [acceptPair]), "payfast" (merchant ids), "webhook" (hosts)). */
    val keys = HashMap<String, MutableSet<String>>()
    /** Telegram chats that wrote to a bot: token -> chat ids (oldest first). */
    val telegramChats = HashMap<String, MutableList<Long>>()

    fun accept(provider: String, key: String) = keys.getOrPut(provider) { mutableSetOf() }.add(key)
    /** Accepts an id + secret pair sent as Basic authorization (Razorpay, PayPal). */
    fun acceptPair(provider: String, id: String, secret: String) { accept(provider, id); accept("secrets", "$id:$secret") }

    private fun known(provider: String, key: String?) = key != null && key in keys[provider].orEmpty()
    private fun bearer(call: Call) = call.headers["authorization"]?.removePrefix("Bearer ")?.trim()
    /** The user part of a Basic authorization header (Razorpay key id, PayPal client id), known only with its password. */
    private fun basicUser(call: Call): String? = call.headers["authorization"]?.takeIf { it.startsWith("Basic ") }
        ?.let { String(java.util.Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }
        ?.let { pair -> pair.substringBefore(':').takeIf { known("secrets", pair) } }

    override fun handle(call: Call): Reply {
        val host = call.path.removePrefix("/").substringBefore('/')
        val path = "/" + call.path.removePrefix("/").substringAfter('/', "")
        return when (host) {
            "api.stripe.com" ->
                if (path == "/v1/webhook_endpoints" && call.method == "POST" && known("stripe", bearer(call)))
                    ok(JSONObject().put("id", "we_standin").put("url", call.form["url"]).put("secret", "whsec_standin"))
                else if (path == "/v1/account" && known("stripe", bearer(call))) ok(JSONObject().put("id", "acct_standin").put("country", "US"))
                else json(401, JSONObject().put("error", JSONObject().put("message", "Invalid API Key provided")))
            "api.telegram.org" -> {
                val token = path.removePrefix("/bot").substringBefore('/')
                if (!known("telegram", token)) return json(401, JSONObject().put("ok", false).put("description", "Unauthorized"))
                when (path.substringAfterLast('/')) {
                    "getMe" -> ok(JSONObject().put("ok", true).put("result", JSONObject().put("username", "standin_bot")))
                    "getUpdates" -> ok(JSONObject().put("ok", true).put("result", JSONArray(telegramChats[token].orEmpty().mapIndexed { i, id ->
                        JSONObject().put("update_id", i + 1).put("message", JSONObject().put("chat", JSONObject().put("id", id).put("type", "private")))
                    })))
                    else -> json(404, JSONObject().put("ok", false).put("description", "Not Found"))
                }
            }
            "api.flutterwave.com" ->
                if (known("flutterwave", bearer(call))) ok(JSONObject().put("status", "success").put("data", JSONArray()))
                else json(401, JSONObject().put("status", "error").put("message", "Invalid authorization key"))
            "api.mercadopago.com" ->
                if (known("mercadopago", bearer(call))) Reply(200, "[]")
                else json(401, JSONObject().put("message", "invalid access token"))
            "api.resend.com" ->
                if (known("resend", bearer(call))) json(422, JSONObject().put("message", "Missing `to` field."))
                else json(401, JSONObject().put("message", "API key is invalid"))
            "graph.facebook.com" ->
                if (!known("whatsapp", bearer(call))) json(401, JSONObject().put("error", JSONObject().put("message", "Invalid OAuth access token.")))
                else if (path == "/debug_token") ok(JSONObject().put("data", JSONObject().put("expires_at", 0)))
                else ok(JSONObject().put("display_phone_number", "+1 555 0100"))
            "oauth2.googleapis.com" -> {
                val assertion = call.form["assertion"].orEmpty()
                val claims = runCatching {
                    JSONObject(String(java.util.Base64.getUrlDecoder().decode(assertion.split('.')[1])))
                }.getOrNull()
                if (claims != null && known("google", claims.optString("iss"))) ok(JSONObject().put("access_token", "ya29.standin").put("expires_in", 3600))
                else json(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid JWT Signature."))
            }
            "sheets.googleapis.com", "www.googleapis.com" ->
                if (bearer(call) == "ya29.standin") ok(JSONObject().put("properties", JSONObject().put("title", "Sheet")).put("summary", "Calendar").put("accessRole", "owner"))
                else json(401, JSONObject().put("error", JSONObject().put("message", "Request had invalid authentication credentials.")))
            "api.paystack.co" ->
                if (known("paystack", bearer(call))) ok(JSONObject().put("status", true).put("data", JSONArray()))
                else json(401, JSONObject().put("status", false).put("message", "Invalid key"))
            "api.razorpay.com" ->
                if (known("razorpay", basicUser(call))) ok(JSONObject().put("entity", "collection").put("count", 0).put("items", JSONArray()))
                else json(401, JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST_ERROR").put("description", "The api key provided is invalid")))
            "api-m.paypal.com", "api-m.sandbox.paypal.com" ->
                if (known("paypal", basicUser(call))) ok(JSONObject().put("access_token", "A21.standin").put("token_type", "Bearer"))
                else json(401, JSONObject().put("error", "invalid_client").put("error_description", "Client Authentication failed"))
            "api.payfast.co.za" ->
                if (known("payfast", call.headers["merchant-id"])) ok(JSONObject().put("code", 200).put("status", "success").put("data", JSONObject().put("response", true)))
                else json(401, JSONObject().put("code", 401).put("status", "failed").put("data", JSONObject().put("message", "Merchant authorization failed.")))
            else ->
                // An automation webhook (Zapier/Make) a test registered by its host: it takes any event.
                if (known("webhook", host) && call.method == "POST") ok(JSONObject().put("status", "success")) else error(404, "unknown_host", host)
        }
    }
}
