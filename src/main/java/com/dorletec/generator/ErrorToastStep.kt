package com.dorletec.generator

import android.widget.Toast

import app.core.ResourceIds

/**
 * Shows the message of the given error as a long toast.
 */
internal fun MainActivity.errorToastStep(error: Exception) {
    // A null message becomes an empty string, so formatting never receives null.
    Toast.makeText(
        this,
        getString(ResourceIds.errorMessage, error.message ?: ""),
        Toast.LENGTH_LONG,
    ).show()
}
