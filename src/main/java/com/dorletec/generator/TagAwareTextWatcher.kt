package com.dorletec.generator

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import app.core.IconResolver

/** Shows the icon for the typed name in [view] while the view has no tag. */
class TagAwareTextWatcher(private val view: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // A non-null tag leaves the text alone; null input resolves as an empty name.
        if (view.tag == null) {
            view.text = IconResolver.iconForName(s?.toString().orEmpty())
        }
    }
}
