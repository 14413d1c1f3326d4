/*
 * Enables the button only while the watched text, trimmed, is exactly "DELETE". Case matters, so
 * "delete" leaves it disabled.
 */
package com.dorletec.generator.cloud

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class DeleteConfirmWatcher(private val button: Button) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        button.isEnabled = (s?.toString()?.trim() == "DELETE")
    }
}
