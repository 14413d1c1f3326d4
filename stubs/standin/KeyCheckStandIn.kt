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
    /** provider -> keys it accepts ("stripe", "telegram", "flutterwave", "mercadopago", "resend", "whatsapp", "google"). */
    val keys = HashMap<String, MutableSet<String>>()
    /** Telegram chats that wrote to a bot: token -> chat ids (oldest first). */
    val telegramChats = HashMap<String, MutableList<Long>>()

    fun accept(provider: String, key: String) = keys.getOrPut(provider) { mutableSetOf() }.add(key)

    private fun known(provider: String, key: String?) = key != null && key in keys[provider].orEmpty()
    private fun bearer(call: Call) = call.headers["authorization"]?.removePrefix("Bearer ")?.trim()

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
            else -> error(404, "unknown_host", host)
        }
    }
}
