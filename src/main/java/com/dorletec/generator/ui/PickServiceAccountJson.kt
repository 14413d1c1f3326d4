/*
 * Reads a picked service-account JSON as UTF-8 text off the main thread. It shows a toast and
 * stops if the text is unreadable, blank or fails to parse. Otherwise it puts the raw text into
 * target and confirms with the parsed email.
 */
package com.dorletec.generator.ui

import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import app.core.ApiKeyValidator
import app.core.UiStrings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read + validate a picked service-account JSON into [target]. */
internal suspend fun AiAppCreationActivity.pickServiceAccountJson(uri: Uri, target: EditText) {
    val text = withContext(Dispatchers.IO) {
        try {
            // A null stream or any open or read exception yields null, which the blank check below
            // reports as an empty key.
            contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) { null }
    }
    if (text.isNullOrBlank()) { Toast.makeText(this, getString(UiStrings.S_PICK_VERTEX_KEY_EMPTY), Toast.LENGTH_LONG).show(); return }
    val (sa, err) = ApiKeyValidator.parseServiceAccountJson(text)
    if (sa == null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return }
    target.setText(text)
    Toast.makeText(this, getString(UiStrings.S_VERTEX_KEY_LOADED, sa.email), Toast.LENGTH_LONG).show()
}
