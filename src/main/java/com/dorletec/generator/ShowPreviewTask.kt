/*
 * Shows a decoded splash image in the activity's preview container, hides the placeholder text and
 * confirms with a short toast.
 */
package com.dorletec.generator

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.TextView
import android.widget.Toast
import java.io.File

class ShowPreviewTask(
  private val textView: TextView?,
  private val activity: MainActivity,
  private val file: File,
  private val sizeMb: Double,
  private val showDetails: Boolean,
  private val bitmap: Bitmap
) {
  fun run() {
    // When textView is null the description is skipped, but the image is still applied.
    textView?.text = activity.buildPreviewText(this.file, this.sizeMb, this.showDetails)
    val container = activity.splashPreviewContainer
    container.background = BitmapDrawable(activity.resources, this.bitmap)
    activity.tvSplashPreview.visibility = android.view.View.GONE
    Toast.makeText(activity, activity.getString(R.string.splash_preview_ok), Toast.LENGTH_SHORT).show()
  }
}
