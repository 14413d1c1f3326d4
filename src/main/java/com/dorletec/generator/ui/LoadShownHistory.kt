/*
 * Returns publisher.fetchManifestHistory for pkg, the same call loadRevertHistory makes.
 */
package com.dorletec.generator.ui

import org.json.JSONObject

private suspend fun RemoteUpdateEditorActivity.loadShownHistory(): List<JSONObject> = publisher.fetchManifestHistory(pkg)
