package com.dorletec.generator

import android.net.Uri
import android.widget.TextView
import android.widget.Toast

import java.io.File

import app.core.ResourceIds
import app.core.ViewIds

/**
 * Stores the saved Uri, shows the summary of the built file, marks the activity ready
 * and confirms with a short toast.
 */
internal fun MainActivity.savedResultStep(uri: Uri, builtApk: File, sizeMb: Double) {
    setSavedUri(uri)
    // If the view isn't found, ?. skips the summary update.
    findViewById<TextView>(ViewIds.savedSummary)?.text = summaryFor(builtApk, sizeMb)
    // Ready is set only after the Uri and summary are stored.
    setReady(true)
    Toast.makeText(this, getString(ResourceIds.savedMessage), Toast.LENGTH_SHORT).show()
}
