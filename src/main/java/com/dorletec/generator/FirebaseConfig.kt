package com.dorletec.generator

import org.json.JSONObject

/** Reads a Firebase config file (google-services.json). */
object FirebaseConfig {
    /**
     * The `client` entry of [json] whose android_client_info.package_name is [packageName], or null
     * when the file has none (or is not JSON). A leading byte-order mark is ignored.
     */
    fun clientFor(json: String, packageName: String): JSONObject? {
        val root = runCatching { JSONObject(json.removePrefix("\uFEFF").trim()) }.getOrNull() ?: return null
        val clients = root.optJSONArray("client") ?: return null
        for (i in 0 until clients.length()) {
            val client = clients.optJSONObject(i) ?: continue
            val pkg = client.optJSONObject("client_info")?.optJSONObject("android_client_info")?.optString("package_name")
            if (pkg == packageName) return client
        }
        return null
    }
}
