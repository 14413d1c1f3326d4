/*
 * Handles edits to an app-name field: once the trimmed text passes
 * ValidationRules.validateAppName, the field's error is cleared and MainActivity stores, validates
 * and previews the name.
 */
package com.dorletec.generator

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class AppNameWatcher(
  private val nameField: EditText,
  private val activity: MainActivity,
  private val view: View?
) : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
  override fun afterTextChanged(s: Editable?) {
    val value = s?.toString()?.trim().orEmpty()
    // A non-null result rejects the name, so nothing is stored and the field keeps any error it
    // has.
    if (ValidationRules.validateAppName(value) != null) return
    nameField.error = null
    activity.storeAppName(value)
    activity.validateNameField(view!!, value)
    activity.updateNamePreview(activity.etAppName.text.toString())
  }
}
