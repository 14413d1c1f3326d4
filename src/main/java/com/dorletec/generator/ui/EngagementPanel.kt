/*
 * Builds two settings sections inside containers the activity supplies: a splash name animation
 * picker with a name size field, and engagement switches for a rate prompt and a what's-new card.
 * attach must run first, because it creates the views that every other method reads or writes
 * through nullable fields. prefill (or autopilot) loads configs into the views, and the get
 * methods turn the views back into configs. problem validates the same views and returns the first
 * error. save and restore carry the raw view state through a Bundle.
 */
package com.dorletec.generator.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.dorletec.template.RatePromptConfig
import com.dorletec.template.WhatsNewConfig
import app.core.ResourceIds
import app.core.SplashAnimations

/**
 * EngagementPanel
 *
 * Builds the splash name animation settings and the engagement settings
 * (rate prompt, what's new) and reads, validates, saves and restores them.
 */
class EngagementPanel(private val activity: AppCompatActivity) {

  companion object {
    /**
     * Used as the size field's initial value and as the prefill fallback when no size is given.
     */
    const val DEFAULT_NAME_SIZE_SP = 30
  }

  /**
   * Created on first use, which happens while building views. It supplies the colours, dp
   * conversion and text fields.
   */
  private val ui by lazy { PushWizardUi(activity) }

  // ── Engagement & Splash Animation fields ──
  private var spinnerAnim: Spinner? = null
  /**
   * Container of the name size label and field. It is visible only while a real animation, not
   * spinner position 0, is selected.
   */
  private var sizeRow: View? = null
  private var etNameSize: EditText? = null

  private var switchRate: SwitchMaterial? = null
  private var rateBlock: View? = null
  private var etRateOpens: EditText? = null
  private var etRateDays: EditText? = null

  private var switchWhatsNew: SwitchMaterial? = null
  private var whatsNewBlock: View? = null
  private var etWnTitle: EditText? = null
  private var etWnLines: EditText? = null
  private var etWnButton: EditText? = null

  /**
   * A null container skips its section. Its fields then stay null, so the getters return null for
   * it and prefill or save simply skip those views.
   */
  fun attach(splashAnimContainer: LinearLayout?, engagementContainer: LinearLayout?) {
    splashAnimContainer?.let { buildSplashAnim(it) }
    engagementContainer?.let { buildEngagement(it) }
  }

  /**
   * Forwards to prefill with the arguments in prefill's order.
   */
  fun autopilot(animation: String?, nameSizeSp: Int?, rate: RatePromptConfig?, whatsNew: WhatsNewConfig?) {
    prefill(rate, whatsNew, animation, nameSizeSp)
  }

  /**
   * Returns null while the switch is off. Text that doesn't parse as an Int falls back to 5 opens
   * and 30 days before clean() runs, so the fallbacks match numberField's initial values.
   */
  fun getRatePrompt(): RatePromptConfig? = if (switchRate?.isChecked == true) {
    RatePromptConfig(
      etRateOpens?.text?.toString()?.trim()?.toIntOrNull() ?: 5,
      etRateDays?.text?.toString()?.trim()?.toIntOrNull() ?: 30
    ).clean()
  } else null

  /**
   * Spinner position p maps to animationNames()[p - 1]. For example, position 2 gives the second
   * name, and position 0 gives null. getOrNull also yields null when the spinner has more entries
   * than there are names.
   */
  fun getSplashNameAnimation(): String? = spinnerAnim?.selectedItemPosition
    ?.takeIf { it > 0 }?.let { SplashAnimations.animationNames().getOrNull(it - 1) }

  /**
   * A size is reported only while an animation is chosen. Non-numeric text reaches validNameSize
   * as null.
   */
  fun getSplashNameSizeSp(): Int? = getSplashNameAnimation()?.let {
    SplashAnimations.validNameSize(etNameSize?.text?.toString()?.trim()?.toIntOrNull())
  }

  /**
   * The lines text is passed through splitLines. Missing views become empty strings, so the config
   * is built even from empty fields.
   */
  fun getWhatsNew(): WhatsNewConfig? = if (switchWhatsNew?.isChecked == true) {
    WhatsNewConfig(
      etWnTitle?.text?.toString().orEmpty(),
      WhatsNewConfig.splitLines(etWnLines?.text?.toString().orEmpty()),
      etWnButton?.text?.toString().orEmpty()
    ).clean()
  } else null

  fun prefill(
    rate: RatePromptConfig?,
    whatsNew: WhatsNewConfig?,
    animation: String?,
    nameSizeSp: Int?
  ) {
    val anim = SplashAnimations.validAnimation(animation)
    // indexOf returns -1 for an unknown name, and +1 turns that into position 0, the no-animation
    // entry. So both a null result and an unlisted name select nothing.
    spinnerAnim?.setSelection(anim?.let { SplashAnimations.animationNames().indexOf(it) + 1 } ?: 0)
    // Sets visibility directly rather than waiting for the spinner's selection listener, so the
    // size row matches the selection at once.
    sizeRow?.visibility = if (anim != null) View.VISIBLE else View.GONE
    etNameSize?.setText((nameSizeSp ?: DEFAULT_NAME_SIZE_SP).toString())
    // Setting isChecked fires the switch listener only on a change, so the block's visibility is
    // also set directly on the next line.
    switchRate?.isChecked = rate != null
    rateBlock?.visibility = if (rate != null) View.VISIBLE else View.GONE
    etRateOpens?.setText((rate?.afterOpens ?: 5).toString())
    etRateDays?.setText((rate?.everyDays ?: 30).toString())
    switchWhatsNew?.isChecked = whatsNew != null
    whatsNewBlock?.visibility = if (whatsNew != null) View.VISIBLE else View.GONE
    etWnTitle?.setText(whatsNew?.title.orEmpty())
    etWnLines?.setText(whatsNew?.lines.orEmpty().joinToString("\n"))
    // A null or blank button text falls back to the default button string resource.
    etWnButton?.setText(whatsNew?.button?.takeIf { it.isNotBlank() } ?: activity.getString(ResourceIds.whatsNewButtonDefault))
  }

  /**
   * Checks run in order: name size, rate opens, rate days, what's-new content. The first failure
   * marks and focuses its field and is returned. engage = false stops after the splash check.
   */
  fun problem(splash: Boolean = true, engage: Boolean = true): String? {
    if (splash && getSplashNameAnimation() != null) {
      // The name size is validated only when an animation is selected. A hidden size row is never
      // rejected.
      problemRange(etNameSize, 14, 64)?.let { return it }
    }
    if (!engage) return null
    if (switchRate?.isChecked == true) {
      problemRange(etRateOpens, 1, 100)?.let { return it }
      problemRange(etRateDays, 1, 365)?.let { return it }
    }
    // The switch is on here, so getWhatsNew builds a config, and its hasContent decides the
    // outcome. The error is shown on the title field.
    if (switchWhatsNew?.isChecked == true && getWhatsNew()?.hasContent != true) {
      val message = activity.getString(ResourceIds.whatsNewEmptyError)
      etWnTitle?.setError(message)
      etWnTitle?.requestFocus()
      return message
    }
    return null
  }

  /**
   * Does nothing unless "eng_anim" is present, since save always writes that key. Text is restored
   * as raw strings without validation, so bad values come back as typed and are caught later by
   * problem.
   */
  fun restore(saved: Bundle) {
    if (saved.containsKey("eng_anim")) {
      val anim = saved.getInt("eng_anim")
      spinnerAnim?.setSelection(anim)
      // Spinner position 0 is no animation, so any positive saved position shows the size row.
      sizeRow?.visibility = if (anim > 0) View.VISIBLE else View.GONE
      etNameSize?.setText(saved.getString("eng_size").orEmpty())
      // The rate and what's-new blocks follow these switches through the listeners set in
      // buildEngagement.
      switchRate?.isChecked = saved.getBoolean("eng_rate", false)
      etRateOpens?.setText(saved.getString("eng_rate_opens").orEmpty())
      etRateDays?.setText(saved.getString("eng_rate_days").orEmpty())
      switchWhatsNew?.isChecked = saved.getBoolean("eng_wn", false)
      etWnTitle?.setText(saved.getString("eng_wn_title").orEmpty())
      etWnLines?.setText(saved.getString("eng_wn_lines").orEmpty())
      etWnButton?.setText(saved.getString("eng_wn_button").orEmpty())
    }
  }

  fun save(out: Bundle) {
    // Stores the spinner position rather than the animation name. The key strings must match those
    // read in restore.
    out.putInt("eng_anim", spinnerAnim?.selectedItemPosition ?: 0)
    out.putString("eng_size", etNameSize?.text?.toString())
    out.putBoolean("eng_rate", switchRate?.isChecked == true)
    out.putString("eng_rate_opens", etRateOpens?.text?.toString())
    out.putString("eng_rate_days", etRateDays?.text?.toString())
    out.putBoolean("eng_wn", switchWhatsNew?.isChecked == true)
    out.putString("eng_wn_title", etWnTitle?.text?.toString())
    out.putString("eng_wn_lines", etWnLines?.text?.toString())
    out.putString("eng_wn_button", etWnButton?.text?.toString())
  }

  // ──────────────────────────────────────────────────────────────────────────────
  // ── Helper Views builder ──────────────────────────────────────────────────────
  // ──────────────────────────────────────────────────────────────────────────────

  private fun hint(text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 12f
    setTextColor(ui.cMuted)
    setPadding(0, ui.dp(2), 0, 0)
  }

  private fun label(text: String, sizeSp: Float = 13f, topDp: Int = 10): TextView =
    TextView(activity).apply {
      this.text = text
      textSize = sizeSp
      setTextColor(ui.cInk)
      setPadding(0, ui.dp(topDp), 0, ui.dp(4))
    }

  /**
   * LengthFilter(3) allows at most three digits, 0 to 999. problem enforces the real ranges.
   */
  private fun numberField(value: Int): EditText =
    ui.field(value.toString()).apply {
      inputType = InputType.TYPE_CLASS_NUMBER
      maxLines = 1
      filters = arrayOf(InputFilter.LengthFilter(3))
      setText(value.toString())
    }

  /** Returns an error message (and marks the field) when its value is not a number within [min]..[max]. */
  private fun problemRange(field: EditText?, min: Int, max: Int): String? {
    val value = field?.text?.toString()?.trim()?.toIntOrNull()
    if (value == null || value !in min..max) {
      val message = activity.getString(ResourceIds.rangeError, min, max)
      field?.error = message
      field?.requestFocus()
      return message
    }
    return null
  }

  private fun switchRow(parent: LinearLayout, title: String, hintText: String): SwitchMaterial {
    val switch = SwitchMaterial(activity).apply { isChecked = false }
    val row = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(0, ui.dp(12), 0, 0)
    }
    val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    texts.addView(TextView(activity).apply {
      text = title
      textSize = 14f
      setTextColor(ui.cInk)
    })
    texts.addView(hint(hintText).apply { setPaddingRelative(0, ui.dp(2), ui.dp(8), 0) })
    // Width 0 with weight 1 lets the text column take the leftover space, which pushes the switch
    // to the row's end.
    row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(switch)
    parent.addView(row)
    return switch
  }

  // ──────────────────────────────────────────────────────────────────────────────
  // ── Panel building ────────────────────────────────────────────────────────────
  // ──────────────────────────────────────────────────────────────────────────────

  private fun buildSplashAnim(c: LinearLayout) {
    // Clears the container so a repeated attach rebuilds the section instead of stacking a second
    // copy. The fields are then rebound to the new views.
    c.removeAllViews()
    c.addView(hint(activity.getString(ResourceIds.splashAnimIntro)).apply { setPadding(0, ui.dp(10), 0, 0) })
    c.addView(label(activity.getString(ResourceIds.splashAnimLabel), 14f, topDp = 14))
    c.addView(hint(activity.getString(ResourceIds.splashHint)))

    // The first entry stands for "no animation"; the rest follow SplashAnimations.animationNames().
    val items = listOf(
      ResourceIds.animItem1, ResourceIds.animItem2, ResourceIds.animItem3,
      ResourceIds.animItem4, ResourceIds.animItem5
    ).map { activity.getString(it) }

    val spinner = Spinner(activity).apply {
      adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, items)
    }
    c.addView(spinner)
    spinnerAnim = spinner

    val sizeRowView = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
    }
    sizeRowView.addView(label(activity.getString(ResourceIds.nameSizeLabel)))
    val sizeField = numberField(DEFAULT_NAME_SIZE_SP).apply {
      // Replaces numberField's 3-digit filter with 2 digits, so at most 99 can be typed. problem
      // then limits the value to 14..64.
      filters = arrayOf(InputFilter.LengthFilter(2))
    }
    sizeRowView.addView(sizeField)
    etNameSize = sizeField
    c.addView(sizeRowView)
    sizeRow = sizeRowView

    // Mirrors the getter's mapping: any position above 0 is a real animation and shows the size
    // field.
    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
      override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        sizeRowView.visibility = if (pos > 0) View.VISIBLE else View.GONE
      }

      override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
  }

  private fun buildEngagement(c: LinearLayout) {
    // Same rebuild rule as buildSplashAnim. Both blocks start hidden, and their switches start
    // unchecked.
    c.removeAllViews()
    c.addView(TextView(activity).apply {
      text = activity.getString(ResourceIds.engagementTitle)
      textSize = 16f
      typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
      setTextColor(ui.cInk)
    })
    val title: String
    title = activity.getString(ResourceIds.rateTitle)
    switchRate = switchRow(c, title, activity.getString(ResourceIds.rateHint))
    val rateLayout = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
      addView(label(activity.getString(ResourceIds.rateOpensLabel)))
      // The initial values 5 and 30 match the fallbacks used in getRatePrompt and prefill.
      etRateOpens = numberField(5).also { addView(it) }
      addView(label(activity.getString(ResourceIds.rateDaysLabel)))
      etRateDays = numberField(30).also { addView(it) }
    }
    c.addView(rateLayout)
    rateBlock = rateLayout
    // Keeps the opens and days fields visible only while the rate prompt is on.
    switchRate?.setOnCheckedChangeListener { _, on -> rateLayout.visibility = if (on) View.VISIBLE else View.GONE }
    val title2: String
    title2 = activity.getString(ResourceIds.whatsNewTitle)
    switchWhatsNew = switchRow(c, title2, activity.getString(ResourceIds.whatsNewHint))
    val whatsNewLayout = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      visibility = View.GONE
      addView(label(activity.getString(ResourceIds.whatsNewTitleLabel)))
      // Title length is capped at 60 characters, and input starts sentences with a capital.
      etWnTitle = ui.field(activity.getString(ResourceIds.whatsNewTitleLabel)).apply {
        maxLines = 1
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        filters = arrayOf(InputFilter.LengthFilter(60))
      }.also { addView(it) }
      addView(label(activity.getString(ResourceIds.whatsNewLinesHint)))
      // Multi-line field showing 3 to 6 lines, with text anchored top-start so the first line
      // starts at the top.
      etWnLines = ui.field(activity.getString(ResourceIds.whatsNewLinesHint)).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
          InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        minLines = 3; maxLines = 6; gravity = Gravity.TOP or Gravity.START
        filters = arrayOf(InputFilter.LengthFilter(605))
      }.also { addView(it) }
      addView(label(activity.getString(ResourceIds.whatsNewButtonLabel)))
      etWnButton = ui.field(activity.getString(ResourceIds.whatsNewButtonDefault)).apply {
        maxLines = 1
        inputType = InputType.TYPE_CLASS_TEXT
        filters = arrayOf(InputFilter.LengthFilter(24))
        // Pre-filled with the default label, which prefill also uses whenever a config's button is
        // blank.
        setText(activity.getString(ResourceIds.whatsNewButtonDefault))
      }.also { addView(it) }
    }
    c.addView(whatsNewLayout)
    whatsNewBlock = whatsNewLayout
    // Keeps the title, lines and button fields visible only while the what's-new switch is on.
    switchWhatsNew?.setOnCheckedChangeListener { _, on -> whatsNewLayout.visibility = if (on) View.VISIBLE else View.GONE }
  }
}
