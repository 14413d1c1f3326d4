/*
 * Stand-in for the crash reports service: generated apps post crashes (POST /crash/ingest), the
 * builder app registers its apps (POST /crash/register), lists grouped crashes (GET /crash/list)
 * and resolves a group (POST /crash/resolve). Apps belong to the user id that registered them.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

class CrashReportsStandIn : StandInServer() {

    class App(val owner: String, val appName: String, val since: Long)
    class Crash(val kind: String, val message: String, val stack: String, val url: String,
                val version: String, val model: String, val sdk: String, val user: String, val at: Long)

    val apps = LinkedHashMap<String, App>()
    /** package -> fingerprint -> crashes */
    val groups = LinkedHashMap<String, LinkedHashMap<String, MutableList<Crash>>>()

    private fun fp(kind: String, message: String, stack: String) =
        MessageDigest.getInstance("SHA-1").digest("$kind|$message|${stack.lineSequence().firstOrNull().orEmpty()}".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    private fun counts(list: List<Crash>, label: String, pick: (Crash) -> String) =
        JSONArray().apply {
            list.groupingBy(pick).eachCount().entries.sortedByDescending { it.value }
                .forEach { put(JSONObject().put(label, it.key).put("n", it.value)) }
        }

    private fun owned(pkg: String, userId: String): Reply? {
        val app = apps[pkg] ?: return error(404, "app_not_registered")
        return if (app.owner != userId) error(403, "not_your_app") else null
    }

    override fun handle(call: Call): Reply = when ("${call.method} ${call.path}") {
        "POST /crash/register" -> {
            val b = call.json
            val pkg = b.getString("package")
            val existing = apps[pkg]
            if (existing != null && existing.owner != b.getString("userId")) error(409, "package_taken")
            else {
                apps[pkg] = existing ?: App(b.getString("userId"), b.optString("appName"), System.currentTimeMillis())
                ok(JSONObject().put("ok", true))
            }
        }
        "POST /crash/ingest" -> {
            val b = call.json
            val pkg = b.getString("package")
            if (!apps.containsKey(pkg)) error(404, "app_not_registered")
            else {
                val c = Crash(b.optString("kind", "crash"), b.optString("message"), b.optString("stack"), b.optString("url"),
                    b.optString("version"), b.optString("model"), b.optString("sdk"), b.optString("user"), System.currentTimeMillis())
                groups.getOrPut(pkg) { LinkedHashMap() }.getOrPut(fp(c.kind, c.message, c.stack)) { mutableListOf() } += c
                ok(JSONObject().put("ok", true))
            }
        }
        "GET /crash/list" -> {
            val pkg = call.query["package"].orEmpty()
            owned(pkg, call.query["userId"].orEmpty()) ?: run {
                val app = apps.getValue(pkg)
                val gs = groups[pkg].orEmpty()
                ok(JSONObject().put("appName", app.appName).put("since", app.since)
                    .put("total", gs.values.sumOf { it.size })
                    .put("groups", JSONArray().apply {
                        gs.entries.sortedByDescending { it.value.size }.forEach { (fp, list) ->
                            val first = list.first()
                            put(JSONObject().put("fp", fp).put("kind", first.kind).put("message", first.message)
                                .put("stack", first.stack).put("url", first.url).put("count", list.size)
                                .put("firstSeen", list.minOf { it.at }).put("lastSeen", list.maxOf { it.at })
                                .put("versions", counts(list, "version") { it.version })
                                .put("models", counts(list, "model") { it.model })
                                .put("sdks", counts(list, "sdk") { it.sdk })
                                .put("users", list.map { it.user }.toSet().size))
                        }
                    }))
            }
        }
        "POST /crash/resolve" -> {
            val b = call.json
            val pkg = b.getString("package")
            owned(pkg, b.getString("userId")) ?: run {
                groups[pkg]?.remove(b.getString("fp"))
                ok(JSONObject().put("ok", true))
            }
        }
        else -> error(404, "not_found")
    }
}
