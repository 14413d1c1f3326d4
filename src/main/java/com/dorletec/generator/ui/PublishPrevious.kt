/*
 * Republishes a history entry through publisher.update; missing config becomes an empty JSONObject
 * and missing paused becomes false.
 */
package com.dorletec.generator.ui

import org.json.JSONObject

private suspend fun RemoteUpdateEditorActivity.publishPrevious(prev: JSONObject) = publisher.update(
    packageName = pkg,
    configPatch = prev.optJSONObject("config") ?: JSONObject(),
    paused = prev.optBoolean("paused", false),
    content = prev.optJSONObject("content")
)
