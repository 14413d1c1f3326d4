/*
 * Passes each finished edit's text to a callback, with null becoming an empty string, then marks
 * the activity changed; the two per-keystroke hooks do nothing.
 */
package com.dorletec.generator.ui.promote

import android.text.Editable
import android.text.TextWatcher

internal class FeatureGraphicTextWatcher(
    private val activity: FeatureGraphicActivity,
    private val onChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        onChange(s?.toString().orEmpty())
        activity.changed()
    }
}
