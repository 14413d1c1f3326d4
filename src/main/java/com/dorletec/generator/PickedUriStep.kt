package com.dorletec.generator

import android.net.Uri
import android.widget.Toast

import app.core.ResourceIds

/**
 * Applies the picked Uri to the activity and confirms it with a short toast.
 */
internal fun MainActivity.pickedUriStep(pick: Uri) {
    // The Uri is stored before the toast, so the confirmation only follows a stored selection.
    setSelectedUri(pick)
    Toast.makeText(this, getString(ResourceIds.pickedUriMessage), Toast.LENGTH_SHORT).show()
}
