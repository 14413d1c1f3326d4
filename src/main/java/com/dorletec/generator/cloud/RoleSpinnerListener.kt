/*
 * Updates the role caption under the invite spinner to the label of the selected role.
 */
package com.dorletec.generator.cloud

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

/** Keeps the role caption in sync with the spinner selection. */
internal class RoleSpinnerListener(
  private val caption: TextView,
  private val activity: TeamsActivity,
  private val roleOptions: List<String>
) : AdapterView.OnItemSelectedListener {
  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // position indexes roleOptions, which matches the adapter's order.
    caption.text = TeamsJsonMapper.getRoleLabel(activity, roleOptions[position])
  }
  override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
