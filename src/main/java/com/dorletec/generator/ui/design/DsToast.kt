package com.dorletec.generator.ui.design

import android.content.Context
import android.widget.Toast

/**
 * The app's one entry point for toasts, so every short message is shown the same way.
 */
object DsToast {

    /** Shows [text] as a system toast for [length] (`Toast.LENGTH_SHORT` or `Toast.LENGTH_LONG`). */
    fun show(context: Context, text: CharSequence, length: Int = Toast.LENGTH_SHORT) {
        Toast.makeText(context, text, length).show()
    }
}
