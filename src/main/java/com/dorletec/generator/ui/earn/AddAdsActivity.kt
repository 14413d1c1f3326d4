/*
 * Lets the user pick a stored app project, describe where ads should go and which kinds to use
 * (banner, full-screen, reward), and then hands a staged copy of the project and an instruction to
 * AiAppCreationActivity. onCreate builds a fixed header and a scrolling body. loadEntries fills
 * that body with either a project picker or, through open, the ad form drawn by render. The form's
 * choices live in plain fields that request() turns into a fresh AddAdsRequest whenever one is
 * needed, so the form, the price quote and the final launch all read the same values. Edits go
 * through scheduleQuote, which clears the price and fetches a new one after a pause, and go backs
 * up and stages the project before launching the editor.
 */
package com.dorletec.generator.ui.earn

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.R
import com.dorletec.generator.data.AppProjectIndex
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.ProjectBackups
import com.dorletec.generator.ui.AiAppCreationActivity
import com.dorletec.generator.ui.UpdateAppActivity
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Tokens
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.core.AddAdsRequest
import app.core.AiEditor
import app.core.AiSessionStore
import app.core.PromptStore
import app.core.AppFiles

class AddAdsActivity : AppCompatActivity() {

  /**
   * Built on first use, so the Activity is already a usable Context when the storage manager is
   * created.
   */
  private val lsm by lazy { LocalStorageManager(this) }
  /**
   * Posts the delayed quote fetches from scheduleQuote onto the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * Cleared and refilled by loadEntries, renderPicker, open and render; only one screen's content
   * is shown at a time.
   */
  private lateinit var body: LinearLayout
  private lateinit var title: TextView
  private lateinit var goButton: TextView
  private lateinit var priceNote: TextView
  /**
   * Recreated on every render. go can call requestFocus safely because go is only reachable from
   * the goButton that render creates.
   */
  private lateinit var whereBox: EditText
  private lateinit var rewardBox: EditText

  /**
   * Set together in open. When source is null the form is never drawn, and go and fetchQuote
   * return early.
   */
  private var entry: AppProjectIndex.Entry? = null
  private var source: File? = null
  private var config: ApkConfig? = null

  /**
   * Form state is kept in fields rather than read from the views, so a re-render after discarding
   * backups refills the boxes and toggles with what was already chosen. Banner and full-screen
   * start on; reward starts off.
   */
  private var where = ""
  private var banner = true
  private var fullScreen = true
  private var reward = false
  private var rewardText = ""

  /**
   * A null quote means no price is known. quoteSeq grows on every scheduleQuote, so delayed
   * callbacks and network results from older edits can recognise that they are stale.
   */
  private var quote: AiEditor.Quote? = null
  private var quoteSeq = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val root = LinearLayout(this)
    root.orientation = LinearLayout.VERTICAL
    root.setBackgroundColor(Tokens.background(this))

    val top = LinearLayout(this)
    top.orientation = LinearLayout.HORIZONTAL
    top.gravity = Gravity.CENTER_VERTICAL
    top.setPadding(dp(8), dp(10), dp(12), dp(6))
    top.addView(Components.iconButton(top.context, R.drawable.ic_back) { finish() }.also { it.contentDescription = getString(R.string.back) })
    title = TextView(top.context)
    title.text = getString(R.string.add_ads_title)
    AppType.apply(title, AppType.Role.TitleL, Tokens.onSurface(this))
    top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
    root.addView(top)

    body = LinearLayout(this)
    body.orientation = LinearLayout.VERTICAL
    body.setPadding(dp(16), dp(4), dp(16), dp(32))
    val scroll = ScrollView(this)
    scroll.addView(body)
    // Width -1 (match parent) and height 0 with weight 1 let the scroll area take all the height
    // left below the header.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    setContentView(root)

    // The extra is optional. Without it, a project opens directly only when exactly one is
    // available.
    loadEntries(intent.getStringExtra(EXTRA_PACKAGE))
  }

  /**
   * Shows a spinner, then on the IO dispatcher collects the package names of all AI sessions
   * (trimmed, blanks dropped, duplicates merged) and builds entries from a snapshot of every
   * project. Only entries whose source file exists and is non-empty are kept. Any exception yields
   * an empty list, which leads to the "no projects" note.
   */
  private fun loadEntries(preselect: String?) {
    body.removeAllViews()
    body.addView(ProgressBar(this))
    lifecycleScope.launch {
      val entries = withContext(Dispatchers.IO) {
        runCatching {
          val sessions = AiSessionStore.getInstance(this@AddAdsActivity).allSessions
          val names = sessions.mapNotNull { it.packageName?.trim()?.takeIf(String::isNotEmpty) }.toSet()
          AppProjectIndex.buildEntries(lsm.snapshotAllProjects(), names).filter { sourceOf(it) != null }
        }.getOrDefault(emptyList())
      }
      // The Activity may have been closed while the IO work ran; touching views then is skipped.
      if (isFinishing) return@launch
      // A preselected package wins; otherwise a single entry opens without a picker, and zero or
      // several entries show the list.
      val chosen = preselect?.let { p -> entries.firstOrNull { it.packageName == p } }
      when {
        chosen != null -> open(chosen)
        entries.size == 1 -> open(entries[0])
        else -> renderPicker(entries)
      }
    }
  }

  /**
   * With no entries, only the title and a note are shown. Each row opens its entry. The bottom
   * margin is set only if the row already carries margin-capable layout params.
   */
  private fun renderPicker(entries: List<AppProjectIndex.Entry>) {
    body.removeAllViews()
    body.addView(bigSection(getString(R.string.add_ads_pick_title)))
    if (entries.isEmpty()) {
      body.addView(note(getString(R.string.add_ads_no_projects)))
      return
    }
    for (e in entries) {
      body.addView(
        Components.listRow(this, UpdateAppActivity.modeIconFor(e.mode), e.name, UpdateAppActivity.modeLabel(this, e.mode)) { open(e) }
          .apply { (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = dp(8) }
      )
    }
  }

  /**
   * The source is resolved again because the file can vanish after the list was built. The quote
   * is cleared so the previous project's price never appears on this one.
   */
  private fun open(entry: AppProjectIndex.Entry) {
    this.entry = entry
    source = sourceOf(entry)
    config = configOf(entry)
    quote = null
    title.text = entry.name
    if (source == null) {
      body.removeAllViews()
      body.addView(note(getString(R.string.add_ads_project_unavailable)))
      return
    }
    render()
  }

  /**
   * Rebuilds the whole form from the state fields. The listeners write changes back into those
   * fields and call scheduleQuote.
   */
  private fun render() {
    body.removeAllViews()
    body.addView(bigSection(getString(R.string.add_ads_where_title)))

    whereBox = EditText(this)
    whereBox.hint = getString(R.string.add_ads_where_hint)
    whereBox.minLines = 2
    whereBox.textSize = 16f
    whereBox.inputType = android.text.InputType.TYPE_CLASS_TEXT or
      android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or
      android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    // Text is set before the watcher is attached, so restoring it does not schedule a quote; the
    // scheduleQuote at the end of render covers that once.
    whereBox.setText(where)
    whereBox.setTextColor(Tokens.onSurface(this))
    whereBox.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
      override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
      override fun afterTextChanged(s: Editable?) {
        where = s?.toString().orEmpty(); scheduleQuote()
      }
    })
    body.addView(card().apply { addView(whereBox) })

    val locations = HorizontalScrollView(this)
    locations.isHorizontalScrollBarEnabled = false
    val locationRow = LinearLayout(locations.context)
    locationRow.orientation = LinearLayout.HORIZONTAL
    locationRow.setPadding(0, dp(8), 0, 0)
    for (resId in listOf(R.string.add_ads_where_suggestion_1, R.string.add_ads_where_suggestion_2, R.string.add_ads_where_suggestion_3)) {
      val label = getString(resId)
      // Appends the suggestion to whatever is already typed
      locationRow.addView(chip(label) {
        val add = getString(resId)
        val current = whereBox.text.toString().trim()
        // For example, typed "home screen" plus the suggestion "after each level" gives "home
        // screen, after each level". The setText fires the watcher, which updates where and
        // schedules a quote.
        whereBox.setText(if (current.isEmpty()) add else "$current, $add")
        // Moves the caret to the end so further typing continues after the added suggestion.
        whereBox.setSelection(whereBox.text.length)
      })
    }
    locations.addView(locationRow)
    body.addView(locations)

    body.addView(bigSection(getString(R.string.add_ads_types_title)))
    body.addView(toggleCard(R.drawable.ic_ad_banner, getString(R.string.add_ads_banner_title), getString(R.string.add_ads_banner_summary), banner) { banner = it; scheduleQuote() })

    body.addView(toggleCard(R.drawable.ic_ad_fullscreen, getString(R.string.add_ads_fullscreen_title), getString(R.string.add_ads_fullscreen_summary), fullScreen) { fullScreen = it; scheduleQuote() })

    rewardBox = EditText(this)
    rewardBox.hint = getString(R.string.add_ads_reward_hint)
    rewardBox.textSize = 15f
    rewardBox.setText(rewardText)
    rewardBox.setTextColor(Tokens.onSurface(this))
    rewardBox.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
      override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
      override fun afterTextChanged(s: Editable?) { rewardText = s?.toString().orEmpty() }
    })
    // The reward card is visible only while the reward toggle is on; the toggle's callback flips
    // it.
    val rewardCard = card().apply { addView(rewardBox); visibility = if (reward) View.VISIBLE else View.GONE }
    body.addView(toggleCard(R.drawable.ic_ad_reward, getString(R.string.add_ads_reward_title), getString(R.string.add_ads_reward_summary), reward) {
      reward = it; rewardCard.visibility = if (it) View.VISIBLE else View.GONE; scheduleQuote()
    })
    body.addView(rewardCard)

    // Round-trips the current request through JSON and asks the parsed copy whether it uses test
    // ads; a failed parse falls back to the normal price note. It is decided once per render.
    priceNote = smallNote(if (AddAdsRequest.fromJson(request(config).toJson())?.usesTestAds() == true) getString(R.string.add_ads_price_note_test) else getString(R.string.add_ads_price_note))
    goButton = Components.button(this, getString(R.string.add_ads_go))
    goButton.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) }
    goButton.setOnClickListener { go() }
    body.addView(goButton)
    body.addView(priceNote)
    body.addView(smallNote(getString(R.string.add_ads_footer)))

    // The backup card goes after the footer. scheduleQuote runs last so goButton already exists
    // when paintButton is called.
    renderUndo()
    scheduleQuote()
  }

  /**
   * Draws nothing when there is no entry or no backup. Only the first backup listed can be
   * restored. Discard deletes every backup of the package and re-renders, which removes this card;
   * restore keeps the card.
   */
  private fun renderUndo() {
    val e = entry ?: return
    val backup = ProjectBackups.listBackups(this, e.packageName).firstOrNull() ?: return
    val row = card()
    // card() sets no layout params, so the fallback is normally used; the cast relies on them
    // being LinearLayout params.
    val rowParams = row.layoutParams ?: LinearLayout.LayoutParams(-1, -2)
    (rowParams as LinearLayout.LayoutParams).topMargin = dp(24)
    row.layoutParams = rowParams
    row.addView(
      TextView(row.context).also {
        it.text = getString(R.string.add_ads_undo_title)
        AppType.apply(it, AppType.Role.TitleS, Tokens.onSurface(this))
      }
    )
    // Shows the backup's timestamp relative to now, such as "5 minutes ago".
    row.addView(smallNote(getString(R.string.add_ads_undo_backup_time, DateUtils.getRelativeTimeSpanString(backup.at))))
    val actions = LinearLayout(row.context)
    actions.orientation = LinearLayout.HORIZONTAL
    actions.addView(
      Components.button(actions.context, getString(R.string.add_ads_undo_restore), Components.ButtonStyle.Tonal).apply {
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) }
        setOnClickListener {
          confirm(getString(R.string.add_ads_undo_restore_confirm)) {
            // A false result reuses the "project unavailable" message.
            val ok = ProjectBackups.restoreBackup(backup)
            Toast.makeText(this@AddAdsActivity, getString(if (ok) R.string.add_ads_undo_restored else R.string.add_ads_project_unavailable), Toast.LENGTH_LONG).show()
          }
        }
      }
    )
    actions.addView(
      Components.button(actions.context, getString(R.string.add_ads_undo_discard), Components.ButtonStyle.Text).apply {
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        setOnClickListener {
          confirm(getString(R.string.add_ads_undo_discard_confirm)) {
            ProjectBackups.listBackups(this@AddAdsActivity, e.packageName).forEach { b -> ProjectBackups.deleteBackup(this@AddAdsActivity, b) }
            Toast.makeText(this@AddAdsActivity, getString(R.string.add_ads_undo_discarded), Toast.LENGTH_SHORT).show()
            render()
          }
        }
      }
    )
    row.addView(actions)
    body.addView(row)
  }

  /**
   * Checks run in order: the entry and source must be set, then the trimmed placement text needs
   * at least 3 characters ("ab" is refused and the box is focused), then the request must be
   * valid. Staging makes the backup first and then copies the source into add_ads/<package> under
   * filesDir, overwriting any earlier copy. A failure in either step is caught and shown as a
   * toast, and the editor is not started.
   */
  private fun go() {
    val req = request(config)
    val e = entry ?: return
    val src = source ?: return
    if (where.trim().length < 3) {
      Toast.makeText(this, getString(R.string.add_ads_where_too_short), Toast.LENGTH_SHORT).show()
      whereBox.requestFocus()
      return
    }
    if (!req.isValid()) {
      Toast.makeText(this, getString(R.string.add_ads_not_ready), Toast.LENGTH_SHORT).show()
      return
    }
    lifecycleScope.launch {
      val staged = withContext(Dispatchers.IO) {
        runCatching {
          ProjectBackups.createBackup(this@AddAdsActivity, e.packageName, getString(R.string.add_ads_backup_label), src)
          val dir = AppFiles.resolve(filesDir, "add_ads/${e.packageName}")
          // copyTo returns the target file, which becomes the staged value passed on.
          src.copyTo(File(dir, src.name), true)
        }
      }
      if (isFinishing) return@launch
      staged.onSuccess { staged ->
        startActivity(
          Intent(this@AddAdsActivity, AiAppCreationActivity::class.java)
            .putExtra("addAdsImportPath", staged.absolutePath)
            .putExtra("addAdsInstruction", req.buildPrompt())
            .putExtra("addAdsName", e.name)
            .putExtra("addAdsPackage", e.packageName)
            .putExtra(
              "addAdsJson",
              req.toMap().apply { e.recordRef?.let { addProperty("editRef", it.key) } }.toString()
            )
        )
        // Closing here means Back from the editor does not return to this form.
        finish()
      }.onFailure {
        Toast.makeText(this@AddAdsActivity, it.message ?: it.toString(), Toast.LENGTH_LONG).show()
      }
    }
  }

  // Debounces quote requests; only the latest edit fetches a price
  private fun scheduleQuote() {
    // For example, three quick edits give seq 1, 2 and 3. Only the callback holding 3 fetches, 700
    // ms after the last edit.
    val seq = ++quoteSeq
    quote = null
    // Shows the "pricing" label while waiting, but only once the placement text is long enough.
    paintButton(where.trim().length >= 3)
    // Older callbacks are not removed; they run and do nothing because their seq no longer
    // matches.
    main.postDelayed({ if (seq == quoteSeq) fetchQuote(seq) }, 700L)
  }

  /**
   * An invalid request just shows the plain label. Otherwise, on IO, it prepares the prompt
   * bundle, reads the project files from the source, builds messages with the request, and asks
   * for a quote for the stored user id. A failure leaves quote null, so the plain label returns.
   */
  private fun fetchQuote(seq: Int) {
    val req = request(config)
    val src = source ?: return
    if (!req.isValid()) { paintButton(false); return }
    lifecycleScope.launch {
      val result = withContext(Dispatchers.IO) {
        runCatching {
          PromptStore.ensureBundle()
          AiEditor.requestQuote(lsm.getAppMintUserId(), AiEditor.buildMessages(AiEditor.readFiles(src), req))
        }
      }
      // seq is checked again because the user may have edited during the network call.
      if (isFinishing || seq != quoteSeq) return@launch
      quote = result.getOrNull()
      paintButton(false)
    }
  }

  /**
   * Label priority is: invalid request gives plain text, firstCheck gives "pricing", a known quote
   * shows its mints, and anything else gives plain text. An invalid request also dims the button,
   * though it stays clickable because go checks again. Before the first render goButton does not
   * exist, so the call does nothing.
   */
  private fun paintButton(firstCheck: Boolean) {
    if (!::goButton.isInitialized) return
    val req = request(config)
    val text = when {
      !req.isValid() -> getString(R.string.add_ads_go)
      firstCheck -> getString(R.string.add_ads_pricing)
      quote != null -> getString(R.string.add_ads_go_with_price, quote!!.mints)
      else -> getString(R.string.add_ads_go)
    }
    goButton.text = text
    goButton.alpha = if (req.isValid()) 1f else 0.5f
  }

  /**
   * fullScreen is "interstitial" when full-screen is on, "rewarded" when only reward is on, and
   * empty otherwise. every is fixed at 2. Ad ids come from the project config and are empty when
   * it is null. For example, with both toggles on and where "menu", where becomes "menu. "
   * followed by the reward instruction using rewardText, or the default reward phrase if
   * rewardText is blank.
   */
  private fun request(ms: ApkConfig?) = AddAdsRequest(
    where = where,
    banner = banner,
    fullScreen = if (fullScreen) "interstitial" else if (reward) "rewarded" else "",
    reward = rewardText,
    every = 2,
    appId = ms?.admobAppId.orEmpty(),
    bannerId = ms?.admobBannerId.orEmpty(),
    interstitialId = ms?.interstitialAdId.orEmpty(),
    rewardedId = ms?.rewardAdId.orEmpty()
  ).let { base ->
    // With both full-screen and reward on, the reward request goes into the placement text
    if (fullScreen && reward) base.copy(where = "${base.where}. " + getString(R.string.add_ads_reward_instruction, rewardText.ifBlank { getString(R.string.add_ads_reward_default) })) else base
  }

  /**
   * Only the "zip" and "html" kinds resolve. The path must be non-blank, and the file must exist
   * and be non-empty.
   */
  private fun sourceOf(entry: AppProjectIndex.Entry): File? {
    val ref = entry.recordRef ?: return null
    val p = when (ref.kind) {
      "zip" -> lsm.getZipProjectById(ref.id)?.zipFilePath
      "html" -> lsm.getSingleHtmlProjectById(ref.id)?.htmlFilePath
      else -> null
    }
    return p?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() && it.length() > 0 }
  }

  /**
   * A blank or unparsable config gives null, which leaves every ad id in the request empty.
   */
  private fun configOf(entry: AppProjectIndex.Entry): ApkConfig? {
    val ref = entry.recordRef ?: return null
    val json = when (ref.kind) {
      "zip" -> lsm.getZipProjectById(ref.id)?.configJson
      "html" -> lsm.getSingleHtmlProjectById(ref.id)?.configJson
      else -> null
    }
    return json?.takeIf { it.isNotBlank() }?.let {
      try {
        Gson().fromJson(it, ApkConfig::class.java)
      } catch (e: Exception) {
        null
      }
    }
  }

  private fun bigSection(text: String) = TextView(this).apply {
    this.text = text
    AppType.apply(this, AppType.Role.TitleM, Tokens.onSurface(this@AddAdsActivity))
    setPadding(dp(2), dp(20), 0, dp(8))
  }

  private fun note(text: String) = TextView(this).apply {
    this.text = text
    AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(this@AddAdsActivity))
    setPadding(dp(2), dp(8), dp(2), dp(8))
  }

  private fun smallNote(text: String) = TextView(this).apply {
    this.text = text
    AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@AddAdsActivity))
    setPadding(dp(2), dp(6), dp(2), dp(2))
  }

  /**
   * Leaves layout params unset; the parent's defaults apply when it is added.
   */
  private fun card() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = Components.surface(this@AddAdsActivity, Tokens.surfaceElevated(this@AddAdsActivity), Radius.md, Tokens.outline(this@AddAdsActivity))
    setPadding(dp(14), dp(10), dp(14), dp(12))
  }

  /**
   * The pill uses the primary colour with alpha 24 behind primary-coloured text.
   */
  private fun chip(label: String, onClick: () -> Unit) = TextView(this).apply {
    text = label
    textSize = 13f
    typeface = AppType.typeface(600)
    setTextColor(Tokens.primary(this@AddAdsActivity))
    setPadding(dp(12), dp(7), dp(12), dp(7))
    background = GradientDrawable().apply {
      cornerRadius = dp(16).toFloat()
      setColor(Components.colorWithAlpha(Tokens.primary(this@AddAdsActivity), 24))
    }
    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) }
    isClickable = true
    isFocusable = true
    setOnClickListener { onClick() }
  }

  /**
   * The on state is a local captured by the click listener, so the card owns its state and the
   * caller hears about it only through onChange, after the repaint. initial is read only at
   * creation, so re-renders take their starting state from the fields.
   */
  private fun toggleCard(iconRes: Int, label: String, hint: String, initial: Boolean, onChange: (Boolean) -> Unit): View {
    var on = initial
    val wrap = LinearLayout(this)
    wrap.orientation = LinearLayout.HORIZONTAL
    wrap.gravity = Gravity.CENTER_VERTICAL
    wrap.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
    wrap.setPadding(dp(14), dp(14), dp(14), dp(14))
    wrap.isClickable = true
    wrap.isFocusable = true
    val icon = ImageView(this).apply {
      setImageResource(iconRes)
      setPadding(dp(8), dp(8), dp(8), dp(8))
      layoutParams = LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(12) }
    }
    val glyph = TextView(this).apply { textSize = 20f; typeface = AppType.typeface(700) }
    wrap.addView(icon)
    wrap.addView(
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        addView(TextView(context).apply { text = label; textSize = 16f; typeface = AppType.typeface(600); setTextColor(Tokens.onSurface(this@AddAdsActivity)) })
        addView(TextView(context).apply { text = hint; AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(this@AddAdsActivity)) })
      }
    )
    wrap.addView(glyph, LinearLayout.LayoutParams(dp(28), -2))
    fun paint() {
      val a = Tokens.primary(this)
      // When on, the card gets a tinted fill and a primary outline; when off, the elevated surface
      // and normal outline.
      wrap.background = Components.surface(this, if (on) Components.colorWithAlpha(a, 26) else Tokens.surfaceElevated(this), Radius.md, if (on) a else Tokens.outline(this), Components.colorWithAlpha(a, 40))
      icon.setColorFilter(if (on) a else Tokens.onSurfaceVariant(this))
      icon.background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Components.colorWithAlpha(a, if (on) 40 else 14)) }
      glyph.text = if (on) "\u2713" else ""
      glyph.setTextColor(a)
      // Screen readers hear the label followed by its on or off state.
      wrap.contentDescription = label + ", " + getString(if (on) R.string.state_on else R.string.state_off)
    }
    wrap.setOnClickListener { on = !on; paint(); onChange(on) }
    paint()
    return wrap
  }

  /**
   * yes runs only on the positive button; cancel just dismisses.
   */
  private fun confirm(message: String, yes: () -> Unit) {
    AlertDialog.Builder(this, R.style.DialogTheme)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok) { _, _ -> yes() }
      .setNegativeButton(getString(R.string.cancel), null)
      .show()
  }

  /**
   * Converts by truncating, e.g. 14 at density 2.625 gives 36.75, which becomes 36 px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

  companion object {
    // Intent extra carrying the package name to preselect.
    const val EXTRA_PACKAGE = "package"
  }
}
