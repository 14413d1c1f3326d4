package com.dorletec.generator.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import app.core.AppMintPushClient
import app.core.ColorMath
import app.core.PushSpec
import com.dorletec.generator.R
import com.google.gson.JsonObject

/**
 * The design part of the push composer: the notification style (one of [PushSpec.templates]) and
 * a custom accent colour with a live sample and a contrast verdict.
 */
class PushDesignEditor(private val ctx: Context, private val ui: PushWizardUi) {
    val view: LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    val styleSpinner = Spinner(ctx)
    val accentInput: EditText = ui.field("#1A73E8")
    private val sample = TextView(ctx)
    private val verdict: TextView = ui.note("")

    /** The accent as typed once it is a valid #RRGGBB colour, else "". */
    var accent: String = ""
        private set

    init {
        view.addView(ui.label(ctx.getString(R.string.push_design_style)))
        styleSpinner.adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, PushSpec.templates)
        view.addView(styleSpinner)
        view.addView(ui.label(ctx.getString(R.string.push_design_accent)))
        view.addView(accentInput)
        sample.text = ctx.getString(R.string.push_design_sample)
        sample.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
        view.addView(sample)
        view.addView(verdict)
        accentInput.addTextChangedListener(PickCustomAccentWatcher(accentInput, sample, this, verdict))
    }

    val style: String get() = styleSpinner.selectedItem as? String ?: "standard"

    /** [base] with this editor's style and accent. */
    fun applyTo(base: PushSpec): PushSpec = base.copy(template = style, accent = accent)

    /** The design blob a send carries, or null when nothing differs from the defaults. */
    fun design(base: PushSpec): JsonObject? = AppMintPushClient.pushPayloadToJson(applyTo(base))

    /** Shows a saved or sent design. */
    fun load(spec: PushSpec) {
        styleSpinner.setSelection(PushSpec.templates.indexOf(spec.template).coerceAtLeast(0))
        accentInput.setText(spec.accent)
    }

    companion object {
        /** Reads the typed accent: valid colours paint the sample and get a contrast verdict on white. */
        fun pickCustomAccentRefresh(input: EditText, sample: TextView, editor: PushDesignEditor, verdict: TextView) {
            val raw = input.text.toString().trim().let { if (it.isEmpty() || it.startsWith("#")) it else "#$it" }
            val color = if (raw.matches(Regex("^#[0-9A-Fa-f]{6}$"))) ColorMath.parseHexColor(raw) else null
            val ctx = input.context
            if (color == null) {
                editor.accent = ""
                sample.background = null
                verdict.text = if (raw.isEmpty()) "" else ctx.getString(R.string.push_design_accent_invalid)
                return
            }
            editor.accent = raw.uppercase()
            sample.background = GradientDrawable().apply { cornerRadius = 12f; setColor(color) }
            sample.setTextColor(ColorMath.inkOn(color))
            verdict.text = ctx.getString(
                if (ColorMath.contrast(color, 0xFFFFFFFF.toInt()) >= 3.0) R.string.push_design_accent_ok
                else R.string.push_design_accent_low,
            )
        }
    }
}
