package com.dorletec.generator.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.dorletec.generator.ui.design.Tokens

/**
 * Small view kit of the push center and the wizard panels built in code: the palette of the
 * current light/dark theme, dp sizes, text fields, labels, notes, cards and buttons.
 */
class PushWizardUi(private val ctx: Context) {
    val cInk: Int = Tokens.onSurface(ctx)
    val cMuted: Int = Tokens.onSurfaceVariant(ctx)
    val cOutline: Int = Tokens.outlineSubtle(ctx)
    val cPrimary: Int = Tokens.primary(ctx)
    val cPrimaryContainer: Int = Tokens.primaryContainer(ctx)
    val cOnContainer: Int = Tokens.onPrimaryContainer(ctx)
    val cOnPrimary: Int = Tokens.onPrimary(ctx)
    val cSuccess: Int = Tokens.success(ctx)
    val cWarning: Int = Tokens.warning(ctx)
    val cError: Int = Tokens.error(ctx)
    val cSurface: Int = Tokens.surface(ctx)

    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    private fun rounded(fill: Int, stroke: Int? = null, radius: Int = 12) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(fill)
        if (stroke != null) setStroke(dp(1), stroke)
    }

    /** A single-line text field with [hint]. */
    fun field(hint: String): EditText = EditText(ctx).apply {
        this.hint = hint
        textSize = 15f
        setTextColor(cInk)
        setHintTextColor(cMuted)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        background = rounded(cSurface, cOutline, 10)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
    }

    /** A field label. */
    fun label(text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 13f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTextColor(cInk)
        setPadding(0, dp(12), 0, 0)
    }

    /** Secondary text. */
    fun note(text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 13f
        setTextColor(cMuted)
        setPadding(0, dp(4), 0, dp(4))
    }

    /** A card heading. */
    fun sectionHeader(text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTextColor(cInk)
        setPadding(0, 0, 0, dp(6))
    }

    /** A card heading with an optional [badge] at its end. */
    fun sectionHeader(text: String, badge: android.view.View?): android.view.View =
        if (badge == null) sectionHeader(text) else LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            addView(sectionHeader(text), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(badge)
        }

    /** A vertical card on the surface colour with an outline. */
    fun card(): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = rounded(cSurface, cOutline, 16)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(12) }
    }

    /** A borderless text button in the primary colour. */
    fun textAction(text: String, onClick: () -> Unit): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTextColor(cPrimary)
        setPadding(dp(4), dp(10), dp(4), dp(10))
        isClickable = true
        setOnClickListener { onClick() }
    }

    /** A rounded pill that opens a picker. */
    fun pickerPill(text: String, onClick: () -> Unit): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 14f
        setTextColor(cOnContainer)
        background = rounded(cPrimaryContainer, radius = 20)
        setPadding(dp(14), dp(8), dp(14), dp(8))
        isClickable = true
        setOnClickListener { onClick() }
    }

    /** A filled primary button. */
    fun primaryButton(text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 15f
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        setTextColor(cOnPrimary)
        background = rounded(cPrimary, radius = 12)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        isClickable = true
    }

    /** An outlined button. */
    fun outlineButton(text: String): TextView = TextView(ctx).apply {
        this.text = text
        textSize = 15f
        gravity = Gravity.CENTER
        setTextColor(cPrimary)
        background = rounded(cSurface, cPrimary, 12)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        isClickable = true
    }
}
