package com.dorletec.generator

import android.widget.Toast

/**
 * Shows the given text as a long toast.
 */
internal fun MainActivity.toastMessageStep(message: String) {
    // The text is shown exactly as passed, with no resource lookup or formatting.
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
