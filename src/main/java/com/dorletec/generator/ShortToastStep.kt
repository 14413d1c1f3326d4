package com.dorletec.generator

import android.widget.Toast

import app.core.ResourceIds

/**
 * Shows a fixed notice as a short toast.
 */
internal fun MainActivity.shortToastStep() {
    // A short duration matches the other one-line confirmations in these steps.
    Toast.makeText(this, getString(ResourceIds.shortNoticeMessage), Toast.LENGTH_SHORT).show()
}
