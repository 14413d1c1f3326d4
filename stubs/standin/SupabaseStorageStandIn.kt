/*
 * Stand-in for the Storage API of the user's own Supabase project, as the Remote Update publisher
 * (app.core.SupabaseRemote) calls it: POST /storage/v1/bucket (create; 409 when it exists),
 * POST /storage/v1/object/<bucket>/<path> (upsert), GET /storage/v1/object/public/<bucket>/<path>,
 * DELETE /storage/v1/object/<bucket>/<path> and DELETE /storage/v1/object/<bucket> {prefixes},
 * POST /storage/v1/object/list/<bucket> {prefix}. Objects are kept in memory; a service key is
 * required on every write. `failUploads` makes every upload answer 500 (a failing project).
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class SupabaseStorageStandIn(private val serviceKey: String = "service-key") : StandInServer() {

    val buckets = mutableSetOf<String>()
    /** bucket/path → bytes */
    val objects = LinkedHashMap<String, ByteArray>()
    var failUploads = false

    fun text(path: String): String? = objects[path]?.toString(Charsets.UTF_8)

    override fun handle(call: Call): Reply {
        val p = call.path
        if (p.startsWith("/storage/v1/object/public/")) {
            if (call.method != "GET") return error(405, "method")
            val bytes = objects[p.removePrefix("/storage/v1/object/public/")] ?: return error(404, "not_found")
            return Reply(200, bytes.toString(Charsets.UTF_8))
        }
        if (call.headers["authorization"] != "Bearer $serviceKey") return error(401, "unauthorized")
        return when {
            p == "/storage/v1/bucket" && call.method == "POST" -> {
                val id = call.json.optString("id")
                if (buckets.add(id)) ok(JSONObject().put("name", id)) else error(409, "Duplicate", "The resource already exists")
            }
            p.startsWith("/storage/v1/object/list/") -> {
                val bucket = p.removePrefix("/storage/v1/object/list/")
                val prefix = "$bucket/" + call.json.optString("prefix")
                val names = objects.keys.filter { it.startsWith(prefix) && !it.removePrefix(prefix).contains('/') }
                Reply(200, JSONArray(names.map { JSONObject().put("name", it.removePrefix(prefix)).put("id", it) }).toString())
            }
            call.method == "POST" -> {
                if (failUploads) return error(500, "storage_unavailable")
                objects[p.removePrefix("/storage/v1/object/")] = call.body
                ok(JSONObject().put("Key", p.removePrefix("/storage/v1/object/")))
            }
            call.method == "DELETE" -> {
                val rest = p.removePrefix("/storage/v1/object/")
                if (!rest.contains('/')) {
                    val prefixes = call.json.optJSONArray("prefixes") ?: JSONArray()
                    for (i in 0 until prefixes.length()) objects.remove("$rest/${prefixes.getString(i)}")
                } else objects.remove(rest)
                ok(JSONObject())
            }
            else -> error(404, "not_found")
        }
    }
}
