package com.dorletec.generator.ui

import app.core.SupabaseRemote.Result as PublishResult
import org.json.JSONObject

/**
 * If a bundle is staged, upload it to obtain the asset mapping; else
 * re-stamp the live mapping. Then apply the manifest patch together with the
 * paused toggle.
 */
internal suspend fun RemoteUpdateEditorActivity.publishEditsAction(
    staged: ByteArray?,
    wifi: Boolean,
    live: JSONObject?,
    patch: JSONObject,
): PublishResult {
    val swapped = if (staged != null) {
        val (mapping, swapError) = publisher.uploadBundle(pkg, staged, wifi)
        // A failed upload returns before the manifest is touched, so no patch goes out without a
        // mapping.
        mapping ?: return PublishResult(false, swapError)
    } else {
        publisher.contentWithWifiOnly(live, wifi)
    }
    return publisher.update(
        pkg,
        patch,
        paused?.isChecked == true,
        swapped,
    )
}
