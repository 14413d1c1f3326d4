package com.dorletec.generator.ui

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.SwitchCompat
import com.dorletec.generator.R
import app.core.HealthDataTypes

/**
 * The Android TV / Health Connect / health-data-types controls, looked up in
 * the given activity.
 *
 * These controls are only ever valid together around one rule: health data is
 * on, and at least one type is ticked. The checkbox map, the switch listeners
 * and the problem text live here together.
 *
 * Each type id maps to its `Read` / `Write` boxes.
 */
class NativeFeatureControls(
    private val activity: Activity,
) {

    private val androidTvSwitch: SwitchCompat = activity.findViewById(R.id.switch_android_tv)

    private val healthSwitch: SwitchCompat = activity.findViewById(R.id.switch_health_connect)

    /** The ticked-types panel shown and hidden with [healthSwitch]. */
    private val types: View = activity.findViewById(R.id.health_types_panel)

    /**
     * A linked map keeps insertion order, which the init check, healthRead and healthWrite all
     * rely on; "steps" comes first.
     */
    private val boxes: Map<String, Pair<CheckBox, CheckBox>> = linkedMapOf(
        "steps" to (activity.findViewById<CheckBox>(R.id.health_read_steps) to activity.findViewById<CheckBox>(R.id.health_write_steps)),
        "distance" to (activity.findViewById<CheckBox>(R.id.health_read_distance) to activity.findViewById<CheckBox>(R.id.health_write_distance)),
        "calories" to (activity.findViewById<CheckBox>(R.id.health_read_calories) to activity.findViewById<CheckBox>(R.id.health_write_calories)),
        "heartRate" to (activity.findViewById<CheckBox>(R.id.health_read_heart_rate) to activity.findViewById<CheckBox>(R.id.health_write_heart_rate)),
        "sleep" to (activity.findViewById<CheckBox>(R.id.health_read_sleep) to activity.findViewById<CheckBox>(R.id.health_write_sleep)),
        "weight" to (activity.findViewById<CheckBox>(R.id.health_read_weight) to activity.findViewById<CheckBox>(R.id.health_write_weight)),
        "exercise" to (activity.findViewById<CheckBox>(R.id.health_read_exercise) to activity.findViewById<CheckBox>(R.id.health_write_exercise)),
    )

    /**
     * Throws IllegalStateException at construction if the ids differ from HealthTypes in set or in
     * order.
     */
    init {
        // The boxes must match the HealthTypes catalogue, in the same order.
        check(boxes.keys.toList() == HealthDataTypes.types.map { it.id }) {
            "health boxes out of step with HealthTypes"
        }

        healthSwitch.setOnCheckedChangeListener { _, isChecked ->
            types.visibility = if (isChecked) View.VISIBLE else View.GONE
            // Ticking Steps Read here keeps the rule true as soon as the switch goes on, so
            // enabling alone never leaves a problem.
            if (isChecked && boxes.values.none { it.first.isChecked || it.second.isChecked }) {
                // Turning it on with nothing ticked ticks Steps Read.
                boxes.getValue("steps").first.isChecked = true
            }
            // With health data off, healthSelectionProblem never reports a problem, so any old
            // mark is stale.
            if (!isChecked) clearHealthError()
        }

        // Changing which types are picked changes the problem, so the old message
        // must go.
        boxes.values.forEach { (read, write) ->
            read.setOnCheckedChangeListener { _, _ -> clearHealthError() }
            write.setOnCheckedChangeListener { _, _ -> clearHealthError() }
        }
    }

    /** Removes the error mark from every Read box. */
    private fun clearHealthError() {
        boxes.values.forEach { (read, _) -> if (read.error != null) read.error = null }
    }

    val androidTv get() = androidTvSwitch.isChecked

    val healthConnect get() = healthSwitch.isChecked

    /**
     * Off means empty even if boxes stay ticked, so ticks survive turning the switch off and on
     * again. The order follows HealthTypes.
     */
    val healthRead: List<String>
        get() = if (!healthSwitch.isChecked) emptyList() else boxes.filterValues { it.first.isChecked }.keys.toList()

    val healthWrite: List<String>
        get() = if (!healthSwitch.isChecked) emptyList() else boxes.filterValues { it.second.isChecked }.keys.toList()

    /**
     * Why health data cannot be built as the user has it ticked, or null when
     * it can.
     *
     * It surfaces the error itself: shows the types panel, Error-marks the
     * first Read box and focuses it.
     */
    fun healthProblem(): String? {
        // Passes the raw ticks; the enabled flag alone decides whether an empty selection is a
        // problem.
        healthSelectionProblem(
            healthSwitch.isChecked,
            boxes.filterValues { it.first.isChecked }.keys.toList(),
            boxes.filterValues { it.second.isChecked }.keys.toList(),
        ) ?: run {
            clearHealthError()
            return null
        }

        val first = activity.getString(R.string.error_health_selection_empty)
        types.visibility = View.VISIBLE
        // Only this box is marked, and clearHealthError resets Read boxes.
        val firstBox = boxes.getValue("steps").first
        firstBox.error = first
        firstBox.requestFocus()
        return first
    }

    /** Restores stored values into the controls. */
    fun prefill(androidTv: Boolean, healthConnect: Boolean, read: List<String>, write: List<String>) {
        androidTvSwitch.isChecked = androidTv
        // Boxes are set before the switch, so the listener's default tick only happens when both
        // lists are empty.
        boxes.forEach { (id, pair) ->
            pair.first.isChecked = id in read
            pair.second.isChecked = id in write
        }
        // Last, so its listener sees the restored boxes.
        healthSwitch.isChecked = healthConnect
        // The listener only fires when the checked state changes, so the panel's visibility is set
        // here as well.
        types.visibility = if (healthConnect) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The problem when health data is on but nothing under it is ticked,
         * or null.
         */
        fun healthSelectionProblem(
            enabled: Boolean,
            read: List<String>,
            write: List<String>,
        ): String? {
            // Either side is enough: enabled with read empty and write ["sleep"] returns null.
            if (enabled && read.isEmpty() && write.isEmpty()) {
                return HEALTH_NOTHING_TICKED
            }
            return null
        }

        const val HEALTH_NOTHING_TICKED =
            "Health data is on but no data type is ticked. Tick Read or Write for at least one type, or turn Health data off."
    }
}
