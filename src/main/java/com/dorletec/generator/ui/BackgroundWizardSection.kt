/*
 * Builds a vertical block of views for choosing background behaviour and converts between those
 * widgets and a BackgroundConfig. The constructor creates every widget, adds them to root in
 * display order and wires the listeners; callers then attach root with installBelow, load state
 * with set and read it back with value. The service-type row is visible only while cbKeepRunning
 * is checked, and selectedType maps the spinner position onto BackgroundConfig.SERVICE_TYPES.
 * Checking background location or geofences, or picking the location type while keep-running is
 * on, invokes the optional onNeedsLocation callback, including when set causes those changes.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dorletec.generator.R

import app.core.BackgroundConfig

/**
 * The "Background" section of the wizard: a "keep running" checkbox plus a
 * service-type dropdown that only appears once the checkbox is on, followed by
 * independent background-capability checkboxes.
 */
class BackgroundWizardSection(
  private val context: Context,
) {
  val cbKeepRunning: CheckBox = box(R.string.user_builder_background_keep_running)
  /**
   * Holds the service-type label and spinner; it is hidden (GONE) unless keep-running is checked,
   * and both the checkbox listener and set toggle it.
   */
  private val typeRow: LinearLayout
  val spServiceType: Spinner = Spinner(context)
  val cbBackgroundLocation: CheckBox = box(R.string.user_builder_background_location)
  val cbGeofences: CheckBox = box(R.string.user_builder_background_geofences)
  val cbStartOnBoot: CheckBox = box(R.string.user_builder_background_start_on_boot)
  val cbBackgroundTasks: CheckBox = box(R.string.user_builder_background_tasks)
  val cbBatteryDialog: CheckBox = box(R.string.user_builder_background_battery_dialog)
  val root: LinearLayout
  /**
   * Optional hook run each time a location-related option turns on; when null nothing happens, and
   * it can fire several times, once per qualifying change.
   */
  var onNeedsLocation: (() -> Unit)? = null

  init {
    typeRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // Pixels per dp; every size below is multiplied by it and truncated, e.g. at density 2.75 a
    // 16dp padding becomes 44 px.
    val dp = context.resources.displayMetrics.density
    val heading = TextView(context).apply {
      text = context.getString(R.string.user_builder_background_heading)
      textSize = 15f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(ContextCompat.getColor(context, R.color.apk_builder_heading))
      val padH = (4 * dp).toInt()
      setPaddingRelative(padH, (16 * dp).toInt(), 0, (6 * dp).toInt())
    }
    root.addView(heading)
    root.addView(row(cbKeepRunning))

    // Labels are resolved in TYPE_LABELS order, and selectedType reads the selected position as an
    // index into BackgroundConfig.SERVICE_TYPES, so label i stands for entry i of that list.
    val labels = TYPE_LABELS.map { context.getString(it) }
    spServiceType.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels)
      .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
    val label = TextView(context).apply {
      text = context.getString(R.string.user_builder_background_service_type)
      textSize = 12f
      setTextColor(ContextCompat.getColor(context, R.color.apk_builder_secondary_text))
      setPaddingRelative((12 * dp).toInt(), 0, (8 * dp).toInt(), 0)
    }
    typeRow.addView(label)
    // Zero width with weight 1 lets the spinner fill the space left after the label, at a fixed
    // 44dp height.
    typeRow.addView(spServiceType, LinearLayout.LayoutParams(0, (44 * dp).toInt(), 1f))
    typeRow.visibility = View.GONE
    root.addView(typeRow)

    root.addView(row(cbBackgroundLocation))
    root.addView(row(cbGeofences))
    root.addView(row(cbStartOnBoot))
    root.addView(row(cbBackgroundTasks))
    root.addView(row(cbBatteryDialog))

    val footnote = TextView(context).apply {
      text = context.getString(R.string.user_builder_background_footnote)
      textSize = 11f
      setTextColor(ContextCompat.getColor(context, R.color.apk_builder_secondary_text))
      val pad = (4 * dp).toInt()
      setPadding(pad, (8 * dp).toInt(), pad, 0)
    }
    root.addView(footnote)

    // Turning keep-running on with the location type already selected also asks for location;
    // turning it off only hides the type row.
    cbKeepRunning.setOnCheckedChangeListener { _, checked ->
      typeRow.visibility = if (checked) View.VISIBLE else View.GONE
      if (checked && selectedType() == "location") {
        onNeedsLocation?.invoke()
      }
    }
    // Changing the type asks for location only when keep-running is checked and the newly selected
    // type is "location".
    spServiceType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
        if (cbKeepRunning.isChecked && selectedType() == "location") {
          onNeedsLocation?.invoke()
        }
      }
      override fun onNothingSelected(p: AdapterView<*>?) {}
    }
    // Both location-based capabilities ask for location when turned on; turning them off does
    // nothing.
    cbBackgroundLocation.setOnCheckedChangeListener { _, checked ->
      if (checked) onNeedsLocation?.invoke()
    }
    cbGeofences.setOnCheckedChangeListener { _, checked ->
      if (checked) onNeedsLocation?.invoke()
    }
  }

  /** Checkbox with the platform multi-choice indicator drawn as a start compound drawable. */
  private fun box(labelRes: Int): CheckBox = CheckBox(context).apply {
    text = context.getString(labelRes)
    textSize = 13f
    setTextColor(ContextCompat.getColorStateList(context, R.color.wizard_checkbox_text))
    // Removes the default button so the indicator is drawn instead as a start compound drawable,
    // which keeps it on the leading side in right-to-left layouts.
    buttonDrawable = null
    // Looks up the current theme's multi-choice indicator; the TypedArray is recycled right after
    // getDrawable, as obtainStyledAttributes requires.
    val ta = context.obtainStyledAttributes(intArrayOf(android.R.attr.listChoiceIndicatorMultiple))
    val multiple = ta.getDrawable(0)
    ta.recycle()
    setCompoundDrawablesRelativeWithIntrinsicBounds(multiple, null, null, null)
    compoundDrawablePadding = (8 * resources.displayMetrics.density).toInt()
    val dp = resources.displayMetrics.density
    setPaddingRelative((12 * dp).toInt(), 0, (8 * dp).toInt(), 0)
    background = ContextCompat.getDrawable(context, R.drawable.rounded_bg)
  }

  /**
   * Wraps a checkbox in a full-width row with a 4dp top margin, where the checkbox takes the whole
   * row width at a fixed 44dp height.
   */
  private fun row(cb: CheckBox): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    val dp = context.resources.displayMetrics.density
    addView(cb, LinearLayout.LayoutParams(0, (44 * dp).toInt(), 1f))
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = (4 * dp).toInt() }
  }

  /** Adds [root] to the container that holds [anyPermissionBox]'s row. */
  fun installBelow(anyPermissionBox: View) {
    // Climbs two levels, treating the box's parent as its row and the row's parent as the
    // container; if either is not a ViewGroup nothing is added, otherwise root is appended after
    // the container's existing children.
    val parent = anyPermissionBox.parent as? ViewGroup ?: return
    val grandParent = parent.parent as? ViewGroup ?: return
    grandParent.addView(root, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ))
  }

  /** True when the currently-enabled config requires the location permission. */
  fun needsLocation(): Boolean {
    // Derived from value(), so with every option off the result is false without reading any
    // config flag.
    val bg = value() ?: return false
    return bg.requiresLocationPermission
  }

  /**
   * A position outside SERVICE_TYPES, such as -1 (INVALID_POSITION) when nothing is selected,
   * falls back to "dataSync".
   */
  fun selectedType(): String {
    val options = BackgroundConfig.SERVICE_TYPES
    val pos = spServiceType.selectedItemPosition
    return if (pos in options.indices) options[pos] else "dataSync"
  }

  /**
   * Null loads BackgroundConfig.DEFAULT; checkbox listeners fire for each state that actually
   * changes, so turning location-related options on here can invoke onNeedsLocation.
   */
  fun set(bg: BackgroundConfig?) {
    val c = bg ?: BackgroundConfig.DEFAULT
    // A type missing from SERVICE_TYPES gives indexOf -1, which is raised to 0, so the first entry
    // is selected; the selection is applied before the checkboxes so the keep-running listener
    // sees the new type.
    spServiceType.setSelection(
      BackgroundConfig.SERVICE_TYPES.indexOf(c.serviceType).coerceAtLeast(0),
    )
    cbKeepRunning.isChecked = c.keepRunning
    // Set directly because the checkbox listener only runs when the checked state changes, which
    // it doesn't when the box already matches.
    typeRow.visibility = if (c.keepRunning) View.VISIBLE else View.GONE
    cbBackgroundLocation.isChecked = c.backgroundLocation
    cbGeofences.isChecked = c.geofencing
    cbStartOnBoot.isChecked = c.startOnBoot
    cbBackgroundTasks.isChecked = c.backgroundTasks
    cbBatteryDialog.isChecked = c.batteryDialog
  }

  /** Null when nothing is enabled. */
  fun value(): BackgroundConfig? {
    val bg = BackgroundConfig(
      keepRunning = cbKeepRunning.isChecked,
      serviceType = selectedType(),
      backgroundLocation = cbBackgroundLocation.isChecked,
      geofencing = cbGeofences.isChecked,
      startOnBoot = cbStartOnBoot.isChecked,
      backgroundTasks = cbBackgroundTasks.isChecked,
      batteryDialog = cbBatteryDialog.isChecked,
    )
    // Returns null when isAnyEnabled is false, so an all-off section yields no config at all.
    return bg.takeIf { it.isAnyEnabled }
  }

  companion object {
    /**
     * Spinner labels in display order; each position doubles as an index into
     * BackgroundConfig.SERVICE_TYPES.
     */
    val TYPE_LABELS: List<Int> = listOf(
      R.string.user_builder_permissions_label_location,
      R.string.user_builder_permissions_label_camera,
      R.string.user_builder_permissions_label_microphone,
      R.string.user_builder_permissions_label_contacts,
    )
  }
}
