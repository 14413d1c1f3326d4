package com.dorletec.generator

import android.widget.Toast

import app.core.ResourceIds

/**
 * Shows a fixed notice as a long toast.
 */
internal fun MainActivity.longToastStep() {
    // LENGTH_LONG keeps this fixed notice on screen longer than the short confirmations.
    Toast.makeText(this, getString(ResourceIds.longNoticeMessage), Toast.LENGTH_LONG).show()
}
