package com.dorletec.generator

import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import app.core.MediaItem

/** Writes the edited text into the caption of the entry for [uri] in [map]. */
class UriFieldWatcher(
    private val map: MutableMap<Uri, MediaItem>,
    private val uri: Uri,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    /**
     * Runs on every keystroke; a uri with no entry gets a new item holding only the caption.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val existing = map[uri]
        map[uri] = existing?.copy(caption = s.toString()) ?: MediaItem(uri.toString(), null, s.toString())
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
