/*
 * Shows the exception's message inside the error_msg text as a long toast.
 */
package com.dorletec.generator

import android.widget.Toast

class ShowErrorToast(
  private val activity: MainActivity,
  private val error: Exception
) {
  fun run() {
    Toast.makeText(activity, activity.getString(R.string.error_msg, error.message), Toast.LENGTH_LONG).show()
  }
}
