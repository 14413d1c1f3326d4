package app.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import app.core.SupabaseDeployer.StepResult

/**
 * Edge-function deployment through the cloud worker.
 *
 * The Supabase Management credential (an OAuth access token or a pasted PAT)
 * and the list of functions are bundled into one request ([deploy]); the worker
 * performs the deploy and reports a result per function.
 *
 * The project-ref guard ([projectRef]) refuses the deploy for a self-hosted
 * Supabase instance. If no credential is available, each deploy step is
 * reported as skipped rather than failed.
 */
object EdgeFunctionDeployer {

    /** One edge function to deploy: the function [name], the source [asset]
     *  path and whether the function verifies JWTs ([verifyJwt]). */
    data class Fn(
        val name: String,
        val asset: String,
        val verifyJwt: Boolean,
    )

    /**
     * Deploy [fns] via ONE cloud-worker call (`POST /ai/connectors/deploy`):
     * send the credential, the `projectRef` and the function list, and map the
     * worker's per-function results. Returns one [StepResult] per function
     * (steps named `function:<name>`).
     *
     * Skips: no usable credential → `skipped` per function without touching
     * the worker; an unresolvable project ref (self-hosted) → `skipped` per
     * function. A worker HTTP/network error marks every function failed.
     */
    fun deploy(context: Context, keyStore: AiKeyStore, fns: List<Fn>): List<StepResult> {
        /**
         * An empty list returns at once, so neither the key store nor the worker is touched.
         */
        return if (fns.isEmpty()) emptyList() else deployCloud(context, keyStore, fns)
    }

    /**
     * Makes ONE `POST /ai/connectors/deploy` with the credential and the
     * function list, and maps the per-function `results` to [StepResult]
     * (name → `function:<name>`).
     */
    private fun deployCloud(context: Context, keyStore: AiKeyStore, fns: List<Fn>): List<StepResult> {
        val mgmtToken = keyStore.getValidAccessToken()
        val ref = projectRef(keyStore.supabaseUrl)

        // No credential → skip every function.
        if (mgmtToken.isNullOrBlank()) {
            return fns.map {
                StepResult(
                    "function:${it.name}",
                    false,
                    "no Supabase Management credential — connect via OAuth or paste a PAT to deploy edge functions",
                    skipped = true,
                )
            }
        }

        // Self-hosted / unresolvable project ref → skip (NOT a fail).
        if (ref == null) {
            return fns.map {
                StepResult(
                    "function:${it.name}",
                    false,
                    "self-hosted instance detected — deploy with `supabase functions deploy` instead",
                    skipped = true,
                )
            }
        }

        val body = JSONObject().apply {
            put("deviceId", DeviceIdentity.getOrCreateDeviceId(context))
            put("projectRef", ref)
            put("mgmtToken", mgmtToken)
            put("functions", JSONArray().apply {
                fns.forEach { fn ->
                    put(JSONObject().apply {
                        put("name", fn.name)
                        put("asset", fn.asset)
                        put("verifyJwt", fn.verifyJwt)
                    })
                }
            })
        }.toString()

        try {
            val conn = (URL(deployUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                // A deploy can take a long time on the worker; wait up to two minutes.
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
            val respCode = conn.responseCode
            // The error stream can be null; the body then reads as an empty string.
            val stream = if (respCode in 200..299) conn.inputStream else conn.errorStream
            val respText: String = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
            conn.disconnect()

            if (respCode !in 200..299) {
                // The detail is the JSON "error" field if present, otherwise the first 160
                // characters of the raw body.
                val detail = try { JSONObject(respText).optString("error").ifEmpty { respText.take(160) } }
                             catch (_: Throwable) { respText.take(160) }
                return fns.map { StepResult("function:${it.name}", false, "worker HTTP $respCode: $detail") }
            }

            // Parse { results: [{step, ok, detail, skipped}, …] } and map by step.
            val resultsArr = JSONObject(respText).optJSONArray("results") ?: JSONArray()
            val byStep = HashMap<String, StepResult>()
            for (i in 0 until resultsArr.length()) {
                val r = resultsArr.optJSONObject(i) ?: continue
                val sr = StepResult(
                    step = r.optString("step"),
                    ok = r.optBoolean("ok"),
                    detail = r.optString("detail"),
                    skipped = r.optBoolean("skipped"),
                )
                // If the worker repeats a step name, the last entry wins.
                byStep[sr.step] = sr
            }
            // Results follow the order of fns, not the worker's order. Functions the worker
            // omitted count as failed, not skipped.
            return fns.map { fn -> byStep["function:${fn.name}"] ?: StepResult("function:${fn.name}", false, "worker returned no result for this function") }
        } catch (e: Exception) {
            return fns.map {
                StepResult("function:${it.name}", false, "worker unreachable: ${e.message}")
            }
        }
    }

    /**
     * Extract the project ref from a Supabase URL. Accepts `https://<ref>.supabase.co`.
     * The guard that `deploy` uses: self-hosted / unparseable → null.
     */
    private val REF_RE = Regex("^https?://([a-z0-9]{20})\\.supabase\\.(co|in)/?", RegexOption.IGNORE_CASE)
    fun projectRef(supabaseUrl: String?): String? {
        if (supabaseUrl.isNullOrBlank()) return null
        return REF_RE.find(supabaseUrl.trim())?.groupValues?.get(1)?.lowercase()
    }

    /** The worker endpoint for the cloud deploy. */
    fun deployUrl() = "${AiChatClient.baseUrl()}/ai/connectors/deploy"
}
