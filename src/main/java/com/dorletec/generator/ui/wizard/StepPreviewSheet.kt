package com.dorletec.generator.ui.wizard

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.R
import java.util.Locale

/**
 * A sheet with what the current wizard step makes of the form: the launcher icon and label (basic,
 * finish), the splash (display), the features (integrate), the permission prompts (access).
 */
object StepPreviewSheet {

    /** The rendered launcher icon and splash picture; null where the step shows none or rendering failed. */
    data class Images(val icon: Bitmap?, val splash: Bitmap?)

    /** The sheet's text lines for [step]. */
    fun lines(step: StepPreview.Step, c: ApkConfig): List<String> = when (step) {
        StepPreview.Step.BASIC -> StepPreview.basic(c).let { listOf(it.launcherLabel, it.packageName) }
        StepPreview.Step.DISPLAY -> StepPreview.display(c).let { listOf(it.appName, words(it.splash.name), words(it.orientation.name)) }
        StepPreview.Step.INTEGRATE -> StepPreview.integrate(c).features.map { words(it.name) }
        StepPreview.Step.ACCESS -> StepPreview.access(c).let { a -> a.prompts.map { words(it.name) } + a.silent.map { words(it.name) } }
        else -> StepPreview.finish(c, if (c.customKeystorePath != null) StepPreview.Signing.IMPORTED_KEY else StepPreview.Signing.OWN_KEY, c.signingCertHash, aab = false, ios = false)
            .let { listOf(it.appName, it.packageName, "${it.version} (${it.versionCode})") }
    }

    private fun words(name: String) = name.lowercase(Locale.ROOT).replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }

    /** Shows the sheet for [step] of [config] with [images]. */
    fun show(activity: Activity, step: StepPreview.Step, config: ApkConfig, images: Images): AlertDialog {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
        }
        images.icon?.let { body.addView(ImageView(activity).apply { setImageBitmap(it); contentDescription = activity.getString(R.string.forms_preview_icon) }) }
        images.splash?.let { body.addView(ImageView(activity).apply { setImageBitmap(it); adjustViewBounds = true; contentDescription = activity.getString(R.string.forms_preview_splash) }) }
        lines(step, config).ifEmpty { listOf(activity.getString(R.string.forms_preview_nothing)) }
            .forEach { line -> body.addView(TextView(activity).apply { text = line; textSize = 15f }) }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.forms_step_preview)
            .setView(body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
