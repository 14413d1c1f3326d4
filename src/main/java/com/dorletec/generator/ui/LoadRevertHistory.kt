/*
 * Delegates to publisher.fetchManifestHistory for this activity's pkg.
 */
package com.dorletec.generator.ui

import org.json.JSONObject

private suspend fun RemoteUpdateEditorActivity.loadRevertHistory(): List<JSONObject> = publisher.fetchManifestHistory(pkg)
