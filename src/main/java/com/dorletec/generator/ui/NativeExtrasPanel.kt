/*
 * Builds and drives one section of a wizard screen: a crash-report switch, a device-integrity
 * switch with a project-number field that shows only while that switch is on, and up to four rows
 * that each pair a label with a picked image for an alternate launcher icon. Call attach first,
 * because every other method works on the views it creates and quietly does nothing for a section
 * that was never built. prefill or restore then fill the controls, and the getters and the two
 * problem checks read them back. An image pick runs from pickFor through the activity result to
 * onPickResult, then convertAndApply on an IO thread, then showImage. pickingIndex and pendingPick
 * tie each result to its row, even across activity recreation, with save and restore carrying the
 * index in a Bundle.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.core.AlternateIcon
import app.core.ImageLoader
import com.google.android.material.switchmaterial.SwitchMaterial
import com.dorletec.generator.LauncherAlias
import com.dorletec.generator.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Optional native extras (crash reports, device integrity with its cloud
 * project number) and up to four alternate launcher icons.
 */
class NativeExtrasPanel(private val activity: AppCompatActivity) {

    /**
     * AndroidX requires registerForActivityResult to be called before the activity is started, so
     * the panel must be built early in the activity's life, for example in onCreate.
     */
    private val pickLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPickResult(it) }
    /**
     * Index into rows of the row whose picker is open, or -1 when no pick is in flight. An index
     * is kept rather than a Row so it can go into the Bundle written by save.
     */
    private var pickingIndex: Int = -1
    /**
     * Lazy, so the helper is created the first time a view needs its colours or dp sizes.
     */
    private val ui by lazy { PushWizardUi(activity) }
    private val rows = mutableListOf<Row>()

    private var addButton: TextView? = null
    private var altList: LinearLayout? = null
    private var etProject: EditText? = null
    private var pendingPick: Uri? = null   // a pick that returned before rows were rebuilt
    private var projectBlock: View? = null
    private var switchCrash: SwitchMaterial? = null
    private var switchIntegrity: SwitchMaterial? = null

    /**
     * Holds the views of one alt-icon line so the pick, validation and save code can reach the
     * label field, preview and pick button.
     */
    inner class Row(val view: View, val name: EditText, val preview: ImageView, val pick: TextView) {
        /**
         * Null until an image is applied. It then holds a FileProvider uri from convertAndApply,
         * or the saved uri string passed to addRow.
         */
        var uri: String? = null   // content uri string of the icon image
    }

    // ---- build ----
    /** Builds the extras and alt-icon sections into whichever containers are given. */
    fun attach(altContainer: LinearLayout?, extrasContainer: LinearLayout?) {
        // Passing null for a container skips that section. The fields stay null, so the getters
        // fall back to false or null.
        if (extrasContainer != null) buildExtras(extrasContainer)
        if (altContainer != null) buildAltIcons(altContainer)
    }

    private fun buildAltIcons(c: LinearLayout) {
        c.removeAllViews()
        c.addView(TextView(activity).apply { text = activity.getString(R.string.push_wizard_alt_icons_label); textSize = 14f; setTextColor(ui.cInk); setPadding(0, ui.dp(12), 0, 0) })
        c.addView(TextView(activity).apply { text = activity.getString(R.string.push_wizard_alt_icons_hint); textSize = 12f; setTextColor(ui.cMuted) })
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        altList = list
        c.addView(list)
        val button = ui.textAction(activity.getString(R.string.push_wizard_alt_icon_add)) { addRow(null, null) }
        addButton = button
        c.addView(button)
    }

    /** Crash-report and device-integrity switches plus the project-number block shown while integrity is on. */
    private fun buildExtras(c: LinearLayout) {
        c.removeAllViews()
        c.addView(TextView(activity).apply { text = activity.getString(R.string.push_wizard_device_integrity_section); textSize = 16f; typeface = Typeface.create("sans-serif-medium", Typeface.BOLD); setTextColor(ui.cInk) })

        switchCrash = switchRow(c, activity.getString(R.string.push_wizard_crash_reports_label), activity.getString(R.string.push_wizard_crash_reports_hint))
        switchIntegrity = switchRow(c, activity.getString(R.string.push_wizard_play_integrity_label), activity.getString(R.string.push_wizard_play_integrity_hint))

        val block = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.dp(8), 0, 0)
            visibility = View.GONE
        }
        block.addView(TextView(activity).apply { text = activity.getString(R.string.push_wizard_play_integrity_project_label); textSize = 13f; setTextColor(ui.cInk) })
        val field = ui.field("123456789012").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            maxLines = 1
        }
        etProject = field
        block.addView(field)
        block.addView(TextView(activity).apply { text = activity.getString(R.string.push_wizard_play_integrity_project_hint); textSize = 12f; setTextColor(ui.cMuted) })
        c.addView(block)
        projectBlock = block
        // The listener shows the project block when the switch is turned on and hides it when
        // turned off. prefill also sets the visibility directly.
        switchIntegrity?.setOnCheckedChangeListener { _, checked -> block.visibility = if (checked) View.VISIBLE else View.GONE }
    }

    // ---- alt-icon rows ----
    private fun addRow(name: String?, uri: String?): Row {
        val preview = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { marginEnd = ui.dp(8) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            val shape = GradientDrawable(); shape.cornerRadius = ui.dp(10).toFloat(); shape.setStroke(ui.dp(1), ui.cOutline); background = shape
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val etName = ui.field(activity.getString(R.string.push_wizard_alt_icon_name_hint)).apply {
            maxLines = 1; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            // Labels are capped at 30 characters as typed. altIconsProblem checks them again after
            // sanitizing.
            filters = arrayOf(InputFilter.LengthFilter(30))
            setText(name ?: "")
        }
        // The click lambdas below need the Row before it exists. They only run on a click, and row
        // is assigned a few lines later, long before any click can happen.
        lateinit var row: Row
        val pick = ui.textAction(activity.getString(R.string.push_wizard_alt_icon_pick_btn)) { pickFor(row) }
        // Removing a row takes it out of both the container and rows, then lets the add button
        // reappear if the count drops below four.
        val remove = ui.textAction(activity.getString(R.string.push_wizard_alt_icon_remove_btn)) { altList?.removeView(row.view); rows.remove(row); syncAddButton() }
        val line = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(8), 0, 0) }
        line.addView(preview)
        line.addView(etName, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        line.addView(pick)
        line.addView(remove)
        row = Row(line, etName, preview, pick)
        rows.add(row)
        altList?.addView(line)
        // A saved uri shows its preview at once and switches the pick button to its re-pick text.
        if (!uri.isNullOrBlank()) showImage(row, uri)
        syncAddButton()
        return row
    }

    // Hides the add button once four rows exist.
    private fun syncAddButton() {
        // Four matches the take(4) in prefill. The button is hidden at exactly four rows, so the
        // user can add no more.
        addButton?.visibility = if (rows.size >= 4) View.GONE else View.VISIBLE
    }

    // ---- image pick + convert ----
    /** Opens the image picker for one row, remembering which row it is for. */
    private fun pickFor(row: Row) {
        // pendingPick is cleared here so an old undelivered result cannot be applied to this new
        // pick.
        pickingIndex = rows.indexOf(row)
        pendingPick = null
        val i = Intent(Intent.ACTION_GET_CONTENT); i.type = "image/*"; i.addCategory(Intent.CATEGORY_OPENABLE)
        // If the chooser cannot be launched, the index is reset so a later result is not matched
        // to this row.
        runCatching { pickLauncher.launch(Intent.createChooser(i, activity.getString(R.string.push_wizard_alt_icon_pick_btn))) }
            .onFailure { pickingIndex = -1 }
    }

    private fun onPickResult(r: ActivityResult) {
        // A cancelled or empty result gives a null uri.
        val uri = if (r.resultCode == Activity.RESULT_OK) r.data?.data else null
        val target = rows.getOrNull(pickingIndex)
        // No row at the index while a uri is present means the rows are not rebuilt yet, for
        // example after recreation. The uri is kept for restore, and pickingIndex is left
        // unchanged.
        if (target == null && uri != null) { pendingPick = uri; return }
        pickingIndex = -1
        target ?: return
        if (uri == null) return
        convertAndApply(target, uri)
    }

    /** Center-crop to square + scale to 512px PNG, off the main thread. */
    private fun convertAndApply(row: Row, picked: Uri) {
        activity.lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) {
                runCatching {
                    val src = ImageLoader.loadBitmap(activity.contentResolver, picked, 1024) ?: return@runCatching null
                    val side = minOf(src.width, src.height)
                    // Center crop: for a 1024×768 bitmap, side is 768, so the square starts at
                    // x=128, y=0.
                    val sq = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
                    val scaled = Bitmap.createScaledBitmap(sq, 512, 512, true)
                    // The timestamp in the name means each conversion writes a new file rather
                    // than overwriting an earlier icon.
                    val file = File(activity.getExternalFilesDir(null), "alt_icon_${System.currentTimeMillis()}.png")
                    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    // getUriForFile throws if no provider with this authority covers the
                    // directory. runCatching turns that, like any other failure here, into a null
                    // result.
                    FileProvider.getUriForFile(activity, "${activity.packageName}.provider", file)
                }.getOrNull()
            }
            // Null covers both a loader that returned no bitmap and any exception during decode,
            // scaling or writing. The row stays unchanged.
            if (out == null) { Toast.makeText(activity, activity.getString(R.string.push_wizard_notif_err_invalid_image), Toast.LENGTH_LONG).show(); return@launch }
            showImage(row, out.toString())
        }
    }

    private fun showImage(row: Row, uri: String) {
        row.uri = uri
        // The preview is decoded at 256 here. If that fails, the preview is cleared, but row.uri
        // is already set, so validation still counts the row as having an image.
        val bmp = runCatching { ImageLoader.loadBitmap(activity.contentResolver, Uri.parse(uri), 256) }.getOrNull()
        if (bmp != null) row.preview.setImageBitmap(bmp) else row.preview.setImageDrawable(null)
        row.pick.text = activity.getString(R.string.push_wizard_alt_icon_repick)
    }

    /** Adds a title/hint row with a trailing switch to [parent] and returns the switch. */
    private fun switchRow(parent: LinearLayout, title: String, hint: String): SwitchMaterial {
        val sw = SwitchMaterial(activity)
        // Every switch starts off. prefill sets the real state.
        sw.isChecked = false
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, ui.dp(12), 0, 0) }
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = title; textSize = 14f; setTextColor(ui.cInk) })
            addView(TextView(activity).apply { text = hint; textSize = 12f; setTextColor(ui.cMuted); setPaddingRelative(0, ui.dp(2), ui.dp(8), 0) })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(sw)
        parent.addView(row)
        return sw
    }

    // ---- collected output ----
    /** Problem message for the first invalid alt-icon row, else null. */
    fun altIconsProblem(): String? {
        // Holds the lowercased sanitized names seen so far. add returns false on a repeat, so
        // "Dark" and "dark" clash.
        val seen = LinkedHashSet<String>()
        rows.forEach { r ->
            val name = LauncherAlias.sanitizeLabel(r.name.text?.toString() ?: "")
            // Checks run in this order for each row, and the first failing row wins. An empty name
            // is reported before a missing image, and "default" in any case is reserved.
            when {
                name.isEmpty() -> return activity.getString(R.string.push_wizard_alt_icon_err_name_empty)
                name.equals("default", ignoreCase = true) -> return activity.getString(R.string.push_wizard_alt_icon_err_name_reserved)
                !seen.add(name.lowercase()) -> return activity.getString(R.string.push_wizard_alt_icon_err_name_dup, name)
                r.uri == null -> return activity.getString(R.string.push_wizard_alt_icon_err_no_image, name)
            }
        }
        return null
    }

    /**
     * Rows without an image are left out. Names get the same sanitizing as in altIconsProblem, so
     * the checked labels and the output match.
     */
    fun alternateIcons(): List<AlternateIcon> = rows.mapNotNull { r ->
        r.uri?.let { AlternateIcon(LauncherAlias.sanitizeLabel(r.name.text?.toString() ?: ""), it) }
    }

    // ---- state persistence ----

    /** Applies saved switch states, project number and alt-icon rows (at most four) onto the built controls. */
    fun prefill(
        crashReports: Boolean,
        deviceIntegrity: Boolean,
        integrityProjectNumber: String,
        alternateIcons: List<AlternateIcon>,
    ) {
        switchCrash?.isChecked = crashReports
        switchIntegrity?.isChecked = deviceIntegrity
        // setChecked only notifies the listener when the value changes, so the block's visibility
        // is set directly for the case where it does not.
        projectBlock?.visibility = if (deviceIntegrity) View.VISIBLE else View.GONE
        etProject?.setText(integrityProjectNumber)
        // Rebuild rows from scratch so re-prefilling is idempotent.
        rows.toList().forEach { altList?.removeView(it.view) }
        rows.clear()
        // Extra saved icons beyond four are dropped, which keeps prefill within the add-button
        // limit.
        alternateIcons.take(4).forEach { addRow(it.name, it.uri) }
        syncAddButton()
    }

    fun save(out: Bundle) {
        out.putBoolean("xtr_crash", crashReports)
        out.putBoolean("xtr_integrity", deviceIntegrity)
        out.putString("xtr_project", etProject?.text?.toString() ?: "")
        // Names and uris are written as parallel lists of the same length. A missing uri becomes
        // an empty string, and restore turns that back into null.
        out.putStringArrayList("xtr_alt_names", ArrayList(rows.map { it.name.text?.toString() ?: "" }))
        out.putStringArrayList("xtr_alt_uris", ArrayList(rows.map { it.uri ?: "" }))
        // Saving the index lets a result that arrives after recreation find the row it was started
        // for.
        out.putInt("xtr_picking", pickingIndex)
    }

    /**
     * Restores what [save] wrote, then hands a pick that arrived before the
     * rows were rebuilt to the row it was meant for.
     */
    fun restore(saved: Bundle) {
        // A Bundle without this key was never written by save, so the controls keep their current
        // state.
        if (!saved.containsKey("xtr_crash")) return
        val names: List<String?> = saved.getStringArrayList("xtr_alt_names") ?: emptyList()
        val uris: List<String?> = saved.getStringArrayList("xtr_alt_uris") ?: emptyList()
        // An empty icon list here clears all rows, so the rows below are the only ones after
        // restore.
        prefill(
            crashReports = saved.getBoolean("xtr_crash"),
            deviceIntegrity = saved.getBoolean("xtr_integrity"),
            integrityProjectNumber = saved.getString("xtr_project") ?: "",
            alternateIcons = emptyList(),  // rows rebuilt individually below so uris round-trip exactly
        )
        // Rows are rebuilt from the saved lists without the four-row cap in prefill. A missing or
        // empty uri leaves the row without an image.
        names.indices.forEach { addRow(names[it], uris.getOrNull(it)?.takeIf { s -> s.isNotEmpty() }) }
        pickingIndex = saved.getInt("xtr_picking", -1)
        val pending = pendingPick
        val target = rows.getOrNull(pickingIndex)
        // A stashed pick goes to the row at the restored index and is then forgotten. If that row
        // no longer exists, the pick is dropped, and the index is reset either way.
        if (pending != null) { pendingPick = null; pickingIndex = -1; if (target != null) convertAndApply(target, pending) }
    }

    // ---- device integrity ----

    /** Null until device integrity is on AND a project number is present. */
    val cloudProjectNumber: String?
        get() = etProject?.text?.toString()?.trim()?.takeIf { deviceIntegrity && it.isNotEmpty() }

    /**
     * False when the extras section was never built.
     */
    val crashReports: Boolean get() = switchCrash?.isChecked == true

    val deviceIntegrity: Boolean get() = switchIntegrity?.isChecked == true

    /** Null when clear to save; a message (also set as the field's error) when not. */
    fun integrityProblem(): String? {
        val number = cloudProjectNumber ?: return null
        // The value is already trimmed and non-empty. For example "12345" passes, while "1234"
        // (too short) or "12a45" (not all digits) fail.
        if (number.all { it.isDigit() } && number.length in 5..20) return null
        val msg = activity.getString(R.string.push_wizard_play_integrity_project_err_invalid)
        // The error is shown on the field and focus moves there, so the user lands on the input
        // that blocks saving.
        etProject?.error = msg
        etProject?.requestFocus()
        return msg
    }
}
