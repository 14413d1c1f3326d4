/*
 * Forwards each edit of a colour cell's hex text to RemoteUpdateEditorActivity.colorCellPaint with
 * the field, activity and swatch, so the swatch preview is repainted as the text changes.
 */
package com.dorletec.generator.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/** Repaints a colour-cell's preview swatch live as the hex text is edited. */
internal class ColorCellTextWatcher(
    private val textField: EditText,
    private val activity: RemoteUpdateEditorActivity,
    private val swatch: View,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // This runs once per edit, after the new text is already in the field.
        RemoteUpdateEditorActivity.colorCellPaint(textField, activity, swatch)
    }
}
