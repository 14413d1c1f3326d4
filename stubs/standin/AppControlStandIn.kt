/*
 * Stand-in for the remote app-control backend (AppControl: POST /app/sync, POST /app/ack). It
 * keeps per-device state: the registrations and syncs it received, the acks, and the remote config
 * it answers with. The default config enables nothing extra and grants no plan; a test sets what
 * the server would hold for the device (update, pauses, announcements, plan grants).
 */
package standin

import org.json.JSONObject

class AppControlStandIn : StandInServer() {

    /** The remote-config document the server answers every sync with. */
    @Volatile var config: JSONObject = JSONObject().put("features", JSONObject())

    /** Sync bodies received, oldest first. */
    val syncs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    /** Acks received as "id:kind". */
    val acks: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** Devices registered (a sync with reg=true), by device id. */
    val registered: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())

    override fun handle(call: Call): Reply = when ("${call.method} ${call.path}") {
        "POST /app/sync" -> {
            val body = call.json
            val deviceId = body.optString("deviceId")
            if (deviceId.isBlank() || body.optLong("versionCode") <= 0) error(400, "bad_request", "deviceId and versionCode are required")
            else {
                syncs += body
                if (body.optBoolean("reg")) registered += deviceId
                ok(config)
            }
        }
        "POST /app/ack" -> {
            val body = call.json
            acks += body.optString("id") + ":" + body.optString("kind")
            ok(JSONObject().put("ok", true))
        }
        else -> error(404, "not_found")
    }
}
