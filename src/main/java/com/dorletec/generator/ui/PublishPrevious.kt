package com.dorletec.generator.ui

import org.json.JSONObject

/**
 * A missing config becomes an empty object, paused defaults to false, and content may be null.
 */
private suspend fun RemoteUpdateEditorActivity.publishPrevious(prev: JSONObject) = publisher.publish(
    pkg = pkg,
    config = prev.optJSONObject("config") ?: JSONObject(),
    paused = prev.optBoolean("paused", false),
    contentPart = prev.optJSONObject("content")
)
