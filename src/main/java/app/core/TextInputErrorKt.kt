package app.core

import android.graphics.Rect
import android.view.ViewParent
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout

fun EditText.showError(message: CharSequence?) {
  // Walk up the view hierarchy to find nearest TextInputLayout
  var p: ViewParent? = parent
  // Stops at the nearest TextInputLayout ancestor, or null past the root.
  while (p != null && p !is TextInputLayout) p = p.parent
  val til = p as? TextInputLayout
  if (til == null) {
    // With no TextInputLayout ancestor, the EditText shows the error itself.
    error = message
    return
  }
  error = null // clear the EditText inline error to avoid duplication
  if (message.isNullOrEmpty()) {
    til.error = null
    til.isErrorEnabled = false
  } else {
    til.isErrorEnabled = true
    til.error = message
    // Posted so the scroll runs after the layout has placed the error view.
    til.post { scrollErrorIntoView(til) }
  }
}

fun scrollErrorIntoView(til: TextInputLayout) {
  // Ask the parent scroller to bring the error area into view
  val extra = (24 * til.resources.displayMetrics.density).toInt()
  til.requestRectangleOnScreen(Rect(0, 0, til.width, til.height + extra), false)
}
