/*
 * Re-runs the custom accent refresh after every edit to the input field, passing the same input,
 * sample, editor and verdict views to PushDesignEditor.pickCustomAccentRefresh each time.
 */
package com.dorletec.generator.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class PickCustomAccentWatcher(
    private val input: EditText,
    private val sample: TextView,
    private val editor: PushDesignEditor,
    private val verdict: TextView
) : TextWatcher {
    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    /**
     * Only this callback acts, so the refresh always sees the finished text; the two callbacks
     * above are left empty.
     */
    override fun afterTextChanged(s: Editable?) {
        PushDesignEditor.pickCustomAccentRefresh(
            input,
            sample,
            editor,
            verdict
        )
    }
}
