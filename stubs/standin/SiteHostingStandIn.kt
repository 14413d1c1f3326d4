/*
 * Stand-in for the site hosting service SiteHostingClient talks to: publish jobs (/publish/init,
 * multipart blob upload /publish/blob/{init,part,complete}, /publish/complete), the device's site
 * list and status, unpublish, and the visitor error feed (/__amt/errors). Sites, their files and
 * owners are kept in memory; a name belongs to the device that claimed it first.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

class SiteHostingStandIn(private val freeQuotaBytes: Long = 5L * 1024 * 1024) : StandInServer() {

    class Site(val deviceId: String, val appId: String, var slug: String, var appName: String) {
        val files = LinkedHashMap<String, ByteArray>()
        var status = "active"
        var visits = 0
    }

    class Job(val id: String, val site: Site, val needed: Set<String>, val slug: String, val appName: String) {
        val uploaded = HashMap<String, ByteArray>()
    }

    val sites = LinkedHashMap<String, Site>() // appId -> site
    private val jobs = HashMap<String, Job>()
    private val uploads = HashMap<String, MutableMap<Int, ByteArray>>() // uploadId -> parts
    private var seq = 0

    /** Runtime errors visitors reported, by host. */
    val fieldErrors = HashMap<String, JSONArray>()

    fun host(site: Site) = "${site.slug}.apphost.example"
    private fun siteUrl(site: Site) = "https://${host(site)}/"

    override fun handle(call: Call): Reply {
        val q = call.query
        return when ("${call.method} ${call.path}") {
            "POST /publish/init" -> init(call.json)
            "POST /publish/blob/init" -> {
                val job = jobFor(q["deviceId"], q["appId"]) ?: return error(409, "no_job")
                if (q["path"] !in job.needed) return error(400, "not_needed")
                val id = "up${++seq}"
                uploads[id] = sortedMapOf()
                ok(JSONObject().put("uploadId", id))
            }
            "PUT /publish/blob/part" -> {
                val parts = uploads[q["uploadId"]] ?: return error(404, "no_upload")
                val n = q["part"]?.toIntOrNull() ?: return error(400, "bad_part")
                parts[n] = call.body
                ok(JSONObject().put("etag", "e${call.body.size}-$n"))
            }
            "POST /publish/blob/complete" -> {
                val b = call.json
                val job = jobFor(b.optString("deviceId"), b.optString("appId")) ?: return error(409, "no_job")
                val parts = uploads.remove(b.optString("uploadId")) ?: return error(404, "no_upload")
                if (b.getJSONArray("parts").length() != parts.size) return error(400, "parts_mismatch")
                job.uploaded[b.getString("path")] = parts.values.fold(ByteArray(0)) { acc, p -> acc + p }
                ok(JSONObject().put("ok", true))
            }
            "POST /publish/complete" -> {
                val b = call.json
                val job = jobs[b.optString("jobId")] ?: return error(404, "no_job")
                if (job.site.deviceId != b.optString("deviceId")) return error(403, "not_your_site")
                val missing = job.needed - job.uploaded.keys
                if (missing.isNotEmpty()) return error(400, "missing_blobs", missing.joinToString())
                jobs.remove(job.id)
                val site = job.site
                site.slug = job.slug; site.appName = job.appName
                site.files.putAll(job.uploaded)
                site.status = "active"
                sites[site.appId] = site
                ok(JSONObject().put("url", siteUrl(site)).put("status", site.status))
            }
            "GET /publish/list" -> ok(JSONObject().put("sites", JSONArray().apply {
                sites.values.filter { it.deviceId == q["deviceId"] }.forEach { s ->
                    put(JSONObject().put("appId", s.appId).put("host", host(s)).put("url", siteUrl(s)).put("slug", s.slug)
                        .put("appName", s.appName).put("status", s.status).put("plan", "free"))
                }
            }))
            "GET /publish/status" -> {
                val s = sites[q["appId"]]?.takeIf { it.deviceId == q["deviceId"] }
                    ?: return ok(JSONObject().put("published", false))
                ok(JSONObject().put("published", true).put("url", siteUrl(s)).put("host", host(s)).put("slug", s.slug)
                    .put("status", s.status).put("plan", "free").put("bundleBytes", s.files.values.sumOf { it.size.toLong() })
                    .put("idleDays", 0).put("visits", s.visits))
            }
            "POST /publish/unpublish" -> {
                val b = call.json
                val s = sites[b.optString("appId")]?.takeIf { it.deviceId == b.optString("deviceId") }
                    ?: return error(404, "not_found")
                sites.remove(s.appId)
                ok(JSONObject().put("ok", true))
            }
            "GET /__amt/errors" -> ok(JSONObject().put("errors", fieldErrors[q["host"]] ?: JSONArray()))
            else -> error(404, "not_found")
        }
    }

    private fun jobFor(deviceId: String?, appId: String?) =
        jobs.values.lastOrNull { it.site.deviceId == deviceId && it.site.appId == appId }

    private fun init(b: JSONObject): Reply {
        val deviceId = b.optString("deviceId")
        val appId = b.optString("appId")
        if (deviceId.isBlank() || appId.isBlank()) return error(400, "bad_request")
        val app = b.getJSONObject("app")
        val slug = app.optString("slug")
        if (!Regex("^[a-z0-9-]{3,40}$").matches(slug)) return error(400, "invalid_slug")
        val owner = sites.values.firstOrNull { it.slug == slug && it.appId != appId }
        if (owner != null) return json(409, JSONObject().put("error", "slug_taken").put("suggestion", "$slug-2"))
        val existing = sites[appId]
        if (existing != null && existing.deviceId != deviceId) return error(403, "not_your_site")
        if (existing?.status == "suspended") return error(403, "suspended")
        val blobs = b.getJSONObject("blobs")
        val total = blobs.keys().asSequence().sumOf { blobs.getJSONObject(it).optLong("size") }
        if (total > freeQuotaBytes) {
            val heaviest = JSONArray()
            blobs.keys().asSequence().sortedByDescending { blobs.getJSONObject(it).optLong("size") }.take(3).forEach { heaviest.put(it) }
            return json(402, JSONObject().put("error", "over_quota").put("totalBytes", total).put("limitBytes", freeQuotaBytes).put("heaviest", heaviest))
        }
        val site = existing ?: Site(deviceId, appId, slug, app.optString("appName"))
        val needed = blobs.keys().asSequence().filter { path ->
            val have = site.files[path]
            have == null || have.size.toLong() != blobs.getJSONObject(path).optLong("size")
        }.toSet() + "manifest.json"
        val job = Job("job${++seq}", site, needed, slug, app.optString("appName"))
        jobs[job.id] = job
        return ok(JSONObject().put("jobId", job.id).put("needed", JSONArray(needed.toList())))
    }
}
