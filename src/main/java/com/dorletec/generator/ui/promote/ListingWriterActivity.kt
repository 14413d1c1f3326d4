/*
 * Runs the screen for writing a store listing (title, short and full description) for the app in
 * `profile`. `onReady` builds every view, then loads the saved listing or the checklist copy into
 * the three fields. From then on each edit runs `refresh`, which redraws the length counters and
 * the lint card and writes the listing and checklist back to `store`. AI drafting, the offline
 * template, per-locale translation and text export all read the same trimmed snapshot from
 * `current()`. AI work shares one `aiJob` and one `call` handle, so only one request chain runs at
 * a time and it can be cancelled from its progress dialog or on destroy.
 */
package com.dorletec.generator.ui.promote

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import app.core.AiRepository
import app.core.CaptionTemplates
import app.core.ChecklistModel
import app.core.ExportHelper
import app.core.ListingLint
import app.core.PromoteModels
import app.core.PromoteCopy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * AI store-listing writer: title, short and full description with live limit
 * counters, offline lint, tone chips, translation into several locales and
 * .txt export. A first draft that breaks a lint rule gets one repair pass.
 */
class ListingWriterActivity : PromoteBaseActivity() {

    /**
     * Read only through `current()`, which trims them, so counters, lint, saving and prompts all
     * see trimmed text.
     */
    private lateinit var title: EditText
    private lateinit var short: EditText
    private lateinit var full: EditText
    /**
     * Free-form brief that feeds both the AI prompt and the offline template; it is saved on every
     * change.
     */
    private lateinit var notes: EditText
    /**
     * Besides showing the estimate under the AI button, its current text is copied into the
     * confirm dialog by `confirmAi`.
     */
    private lateinit var costLine: TextView
    /**
     * Emptied and rebuilt on every `refresh`; it stays empty while the listing is empty.
     */
    private lateinit var lintBox: LinearLayout
    /**
     * Rebuilt from the stored locale list by `renderTranslations` after each save or translation
     * run.
     */
    private lateinit var translations: LinearLayout
    private lateinit var aiButton: TextView
    /**
     * Null until the balance fetch in `onReady` or a successful AI reply reports it; while null
     * the cost line leaves out the balance part.
     */
    private var balance: Int? = null
    /**
     * True only while `onReady` fills the three fields, so the refresh fired by each `setText`
     * does not save a mix of new and old field values.
     */
    private var suppressSave = false
    /**
     * Filled by `addField`; `refresh` walks this map, so only fields added that way get a counter.
     */
    private val counters = mutableMapOf<ListingLint.Field, TextView>()
    /**
     * Starts from the stored tone, changes with the chips, and is read by the prompt and template
     * builders.
     */
    private var tone: PromoteCopy.Tone = PromoteCopy.Tone.FRIENDLY
    /**
     * One handle shared by every request; cancelling it from a progress dialog or `onDestroy`
     * stops whichever request is in flight.
     */
    private val call = AiRepository.CallHandle()

    /**
     * Views are added top to bottom in screen order, and the fields are filled only after every
     * view exists. The text watchers call `refresh`, which touches `lintBox` and every counter.
     */
    override fun onReady(savedInstanceState: Bundle?) {
        // Falls back to FRIENDLY when nothing is stored for this package.
        tone = store.getTone(pkg) ?: PromoteCopy.Tone.FRIENDLY
        val ui = PromoUi
        val root = ui.root(this)
        root.addView(ui.topBar(this, getString(R.string.ptw_listing_title), profile.appName))
        val (pageView, body) = ui.page(this)
        // Height 0 with weight 1 makes the scrolling page take all the space below the top bar.
        root.addView(pageView, LinearLayout.LayoutParams(ui.MATCH, 0, 1f))
        setContentView(root)

        body.addView(ui.section(this, getString(R.string.ptw_brief_title),
            getString(R.string.ptw_brief_hint)))
        notes = ui.field(this, getString(R.string.ptw_listing_notes_hint), true, 3).apply {
            setText(store.getNotes(pkg))
            // The cost estimate depends on the prompt length, so it is recomputed as the notes
            // change.
            addTextChangedListener(after { store.saveNotes(pkg, it); updateCostLine() })
        }
        body.addView(notes, ui.lpMatch())

        body.addView(ui.label(this, getString(R.string.ptw_listing_tone)))
        // Each chip is keyed by the tone's `key`; `fromKey` turns the tapped key back into a Tone.
        val tones = PromoteCopy.Tone.values().map { it.key to getString(toneLabel(it)) }
        body.addView(ui.chips(this, tones, tone.key) { key ->
            tone = PromoteCopy.Tone.fromKey(key)
            // The chips helper returns a pair; only its `first` element is added as the view.
            store.saveTone(pkg, tone)
        }.first)

        aiButton = ui.button(this, getString(R.string.ptw_ai_generate),
            PromoUi.Btn.PRIMARY, R.drawable.ai) { confirmAi() }
        body.addView(aiButton, ui.lpMatch(Space.md))
        costLine = ui.text(this, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this)).apply {
            setPadding(Space.xs, Space.xs, 0, 0)
        }
        body.addView(costLine)

        body.addView(ui.button(this, getString(R.string.ptw_listing_use_template),
            PromoUi.Btn.OUTLINE) { useTemplate() }, ui.lpMatch(Space.sm))

        body.addView(ui.section(this, getString(R.string.ptw_listing_section),
            getString(R.string.ptw_listing_section_hint)))
        // Each field gets its counter label and a watcher that calls `refresh`.
        title = addField(body, ListingLint.Field.TITLE, getString(R.string.ptw_listing_f_title), false)
        short = addField(body, ListingLint.Field.SHORT, getString(R.string.ptw_listing_f_short), false)
        full = addField(body, ListingLint.Field.FULL, getString(R.string.ptw_listing_f_full), true)
        lintBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(lintBox, ui.lpMatch(Space.md))

        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ui.button(context, getString(R.string.ptw_listing_copy_all),
                PromoUi.Btn.TONAL, R.drawable.copy) { copy(allText(false)) },
                ui.lpWeight(margin = Space.sm))
            addView(ui.button(context, getString(R.string.ptw_listing_export_txt),
                PromoUi.Btn.OUTLINE, R.drawable.export) { exportTxt() }, ui.lpWeight())
        }, ui.lpMatch(Space.md))

        body.addView(ui.section(this, getString(R.string.ptw_listing_locales_title),
            getString(R.string.ptw_listing_locales_hint)))
        translations = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(translations, ui.lpMatch())
        body.addView(ui.button(this, getString(R.string.ptw_listing_translate_pick),
            PromoUi.Btn.OUTLINE, R.drawable.translate) { pickLocales() }, ui.lpMatch(Space.sm))

        // Load current state: prefer the saved listing, else the checklist copy.
        suppressSave = true
        // The saved listing wins; otherwise the checklist's title and descriptions seed the
        // editor.
        val en = store.getListing(pkg) ?: store.getChecklist(pkg).let {
            PromoteCopy.Listing(it.title, it.shortDescription, it.fullDescription)
        }
        title.setText(en.title)
        short.setText(en.shortDescription)
        full.setText(en.fullDescription)
        // Cleared before the explicit `refresh`, so the loaded listing is drawn and saved once as
        // a whole, unless it is empty.
        suppressSave = false
        refresh()
        renderTranslations()
        updateCostLine()
        // The balance is fetched off the main thread and only when AI is configured; the coroutine
        // ends with the activity's lifecycle.
        if (AiRepository.isConfigured(this)) {
            lifecycleScope.launch {
                balance = withContext(Dispatchers.IO) { AiRepository.fetchBalance(this@ListingWriterActivity) }
                updateCostLine()
            }
        }
    }

    /**
     * Exhaustive `when` over the enum, so adding a Tone will not compile until it gets a label
     * here.
     */
    private fun toneLabel(t: PromoteCopy.Tone): Int = when (t) {
        PromoteCopy.Tone.FRIENDLY -> R.string.ptw_listing_tone_friendly
        PromoteCopy.Tone.PROFESSIONAL -> R.string.ptw_listing_tone_professional
        PromoteCopy.Tone.PLAYFUL -> R.string.ptw_listing_tone_playful
        PromoteCopy.Tone.MINIMAL -> R.string.ptw_listing_tone_minimal
    }

    /**
     * Gives lint messages and the translation editor the same field names as the visible labels.
     */
    private fun fieldName(field: ListingLint.Field): String = when (field) {
        ListingLint.Field.TITLE -> getString(R.string.ptw_listing_f_title)
        ListingLint.Field.SHORT -> getString(R.string.ptw_listing_f_short)
        ListingLint.Field.FULL -> getString(R.string.ptw_listing_f_full)
    }

    /** Text watcher that only reports the text after each change. */
    private fun after(block: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is reported as an empty string, so callbacks never receive null.
            block(s?.toString() ?: "")
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Builds a row with the field label and its right-aligned counter, then the input below it. It
     * registers the counter in `counters` and returns the input.
     */
    private fun addField(
        body: LinearLayout, field: ListingLint.Field, label: String, multiline: Boolean,
    ): EditText {
        val ui = PromoUi
        val counter = ui.text(this, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this))
        // Registering here is what makes `refresh` update this counter.
        counters[field] = counter
        body.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(ui.label(context, label), ui.lpWeight())
            counter.setPadding(0, Space.md, Space.xs, Space.xs)
            addView(counter)
        })
        // Multiline fields get 8 as the last argument and single-line fields get 1.
        val edit = ui.field(this, label, multiline, if (multiline) 8 else 1)
        if (field == ListingLint.Field.SHORT) {
            // Let the short description wrap over several lines instead of
            // scrolling horizontally.
            edit.setSingleLine(false)
            edit.maxLines = 3
            edit.setHorizontallyScrolling(false)
        }
        // Every keystroke recounts, re-lints and, outside the initial load, saves.
        edit.addTextChangedListener(after { refresh() })
        body.addView(edit, ui.lpMatch())
        return edit
    }

    /**
     * All three texts are trimmed, so leading or trailing spaces never count toward a limit.
     */
    private fun current(): PromoteCopy.Listing = PromoteCopy.Listing(
        title.text.toString().trim(),
        short.text.toString().trim(),
        full.text.toString().trim(),
    )

    /**
     * Updates each registered counter from `ListingLint.countOf` and turns it to the error colour
     * when `over` is set. It then lints all three fields and rebuilds `lintBox`. With no issues
     * left, the card header uses the success colour and the "ready" text; otherwise each issue is
     * a bullet coloured by its severity.
     */
    private fun refresh() {
        val l = current()
        for ((field, view) in counters) {
            val count = ListingLint.countOf(field, PromoteModels.textOf(l, field))
            view.text = getString(R.string.ptw_listing_count, count.length, count.limit)
            view.setTextColor(if (count.over) Tokens.error(this) else Tokens.onSurfaceVariant(this))
            view.contentDescription = getString(R.string.ptw_listing_count_cd, count.length, count.limit)
        }
        // The "empty" rule is dropped because an empty listing shows no card at all.
        val issues = ListingLint.lint(l.title, l.shortDescription, l.fullDescription)
            .filter { it.rule != "empty" }
        lintBox.removeAllViews()
        // Returning here also skips saving, so clearing every field never overwrites the stored
        // listing or the checklist.
        if (l.isEmpty) return

        val ui = PromoUi
        lintBox.addView(ui.card(this).apply {
            addView(ui.text(context, getString(
                if (issues.isEmpty()) R.string.ptw_listing_lint_ready else R.string.ptw_listing_lint_title,
            ), AppType.Role.TitleS, if (issues.isEmpty()) Tokens.success(this@ListingWriterActivity)
                   else Tokens.onSurface(this@ListingWriterActivity)))
            for (issue in issues) {
                addView(ui.text(context, "• " + lintText(issue), AppType.Role.Body,
                    if (issue.severity == ListingLint.Severity.ERROR) Tokens.error(this@ListingWriterActivity)
                    else Tokens.warning(this@ListingWriterActivity)).apply {
                    setPadding(0, Space.xs, 0, 0)
                })
            }
        }, ui.lpMatch())

        // The base listing is stored under the code "" and mirrored into the checklist with the
        // current time.
        if (!suppressSave) {
            store.saveListing(pkg, "", l)
            store.updateChecklist(pkg) {
                ChecklistModel.withListing(it, l.title, l.shortDescription, l.fullDescription, System.currentTimeMillis())
            }
        }
    }

    /**
     * Rules without a branch fall back to the bare field name. "too_long" shows the field's limit
     * from `ListingLint.maxLength`, not the length entered.
     */
    private fun lintText(i: ListingLint.Issue): String {
        val field = fieldName(i.field)
        return when (i.rule) {
            "repeated_word" -> getString(R.string.ptw_lint_repeated_word, i.detail)
            "keyword_list" -> getString(R.string.ptw_lint_keyword_list, field)
            "repeated_symbols" -> getString(R.string.ptw_lint_repeated_symbols, field, i.detail)
            "too_long" ->
                getString(R.string.ptw_lint_too_long, field, ListingLint.maxLength(i.field))
            "keyword_stuffing" -> getString(R.string.ptw_lint_keyword_stuffing, i.detail)
            "call_to_action" -> getString(R.string.ptw_lint_call_to_action, field, i.detail)
            "testimonial" -> getString(R.string.ptw_lint_testimonial)
            "emoji" ->
                getString(if (i.field == ListingLint.Field.TITLE) R.string.ptw_lint_emoji_title
                          else R.string.ptw_lint_emoji_field, field)
            "rank_claim" -> getString(R.string.ptw_lint_rank_claim, field, i.detail)
            "all_caps" -> getString(R.string.ptw_lint_all_caps, i.detail)
            "price_promo" -> getString(R.string.ptw_lint_price_promo, field, i.detail)
            else -> field
        }
    }

    /**
     * The base block is labelled with the app name and "en-US". Translations follow in
     * stored-locale order, and codes with no saved listing are skipped. Each block is "== label
     * ==", then the title line, the short line, a blank line and the full text.
     */
    private fun allText(includeTranslations: Boolean): String = buildString {
        fun block(locale: String, l: PromoteCopy.Listing) {
            append("== $locale ==\n")
            append("${getString(R.string.ptw_listing_f_title)}: ${l.title}\n")
            append("${getString(R.string.ptw_listing_f_short)}: ${l.shortDescription}\n\n")
            append("${l.fullDescription}\n")
        }
        block("${profile.appName} — en-US", current())
        if (includeTranslations) for (code in store.getListingLocales(pkg)) {
            val l = store.getListing(pkg, code) ?: continue
            append('\n'); block(localeName(code), l)
        }
    }

    /**
     * `first` throws if the code is not among `supportedLocales()`, so only codes from that list
     * may be passed. The name is shown in its own language with its first letter capitalised, e.g.
     * tag "de" gives "Deutsch (de)".
     */
    private fun localeName(code: String): String {
        val locale = PromoteModels.supportedLocales().first { it.code == code }
        val jl = Locale.forLanguageTag(locale.tag)
        val name = jl.getDisplayName(jl).replaceFirstChar { it.uppercase() }
        return "$name (${locale.tag})"
    }

    /**
     * Refuses an empty listing with a toast. Otherwise it exports the full text, translations
     * included, both as the package file "store-listing.txt" and as UTF-8 bytes through
     * `ExportHelper`.
     */
    private fun exportTxt() {
        val whole = current()
        if (whole.isEmpty) {
            toast(getString(R.string.ptw_listing_empty))
            return
        }
        runExport(getString(R.string.ptw_export_text)) {
            val text = allText(true)
            val txt = store.getPackageFile(pkg, "store-listing.txt").apply {
                writeText(text)
            }
            val uri = ExportHelper.exportFile(
                this@ListingWriterActivity, text.toByteArray(Charsets.UTF_8),
                ExportHelper.Format.TXT, folder, "${profile.appName} store listing",
            )
            // Hands back the exported URI, the local file and the MIME type for `runExport` to
            // finish.
            PromoteBaseActivity.ExportOutcome(listOf(uri), listOf(txt), "text/plain")
        }
    }

    // ---- generation -----------------------------------------------------------

    private var aiJob: Job? = null

    /**
     * Returns (system, user) prompts built from the profile, notes, tone and the model for
     * `profile.mode`. The estimate and the request use the same prompts, so the price shown
     * matches what is sent.
     */
    private fun listingPrompt(): Pair<String, String> =
        PromoteModels.buildPrompt(profile, notes.text.toString(), tone,
            AiRepository.modelFor(this, profile.mode))

    /**
     * Ignored while a generation or translation job is active. When fields already hold text, the
     * user must confirm the replacement first. Without AI configured, the cost dialog is skipped
     * and generation starts at once.
     */
    private fun confirmAi() {
        if (aiJob?.isActive == true) return
        // The estimate follows the current notes and tone.
        updateCostLine()
        // Wrapped in a lambda so both paths (with or without the cost dialog) share the same
        // replace check.
        val run = { if (current().isEmpty) runAi() else confirmReplace { runAi() } }
        if (!AiRepository.isConfigured(this)) {
            run(); return
        }
        PromoUi.dialog(this).setTitle(R.string.ptw_ai_confirm_title)
            .setView(PromoUi.dialogBody(this, costLine.text.toString() + "\n\n" + getString(R.string.ptw_ai_disclosure)))
            .setPositiveButton(R.string.ptw_ai_generate) { _, _ -> run() }
            .setNegativeButton(R.string.ptw_cancel, null)
            .show()
    }

    /**
     * Shared by AI generation and the template so neither overwrites existing text without
     * consent.
     */
    private fun confirmReplace(onYes: () -> Unit) {
        PromoUi.dialog(this).setTitle(R.string.ptw_listing_replace_title)
            .setView(PromoUi.dialogBody(this, getString(R.string.ptw_listing_replace_msg)))
            .setPositiveButton(R.string.ptw_listing_replace_yes) { _, _ -> onYes() }
            .setNegativeButton(R.string.ptw_cancel, null).show()
    }

    /**
     * Generates the English listing with an automatic repair pass: if the first
     * draft parses but has flagged fields, the request is sent once more with
     * those fields listed. Everything runs in one progress dialog.
     */
    private fun runAi() {
        // Cancelling the dialog stops both the network call and the coroutine.
        val progress = PromoUi.progress(this, getString(R.string.ptw_progress_generating)) {
            call.cancel(); aiJob?.cancel()
        }
        aiJob = lifecycleScope.launch {
            val (system, user) = listingPrompt()
            var result: AiRepository.AiResult = AiRepository.request(
                this@ListingWriterActivity, system, user, 2500, call)
            // Null when the request failed or the payload did not parse.
            var listing = (result as? AiRepository.AiResult.AiSuccess)?.let { PromoteModels.parse(it.payload) }

            // Repair pass: only when the first draft already parsed but has flagged fields.
            val violations = listing?.flaggedFields.orEmpty()
            if (listing != null && violations.isNotEmpty()) {
                progress.update(getString(R.string.ptw_progress_repairing), null)
                // The repair request is the original user prompt plus the `fixPrompt` text naming
                // the flagged fields.
                val repair = "$user\n\n" + PromoteModels.fixPrompt(listing, violations)
                val fixed = AiRepository.request(this@ListingWriterActivity, system, repair, 2500, call)
                // Keep the repaired draft only if it actually parses;
                // otherwise the first draft and its result stay.
                val repaired = (fixed as? AiRepository.AiResult.AiSuccess)?.let { PromoteModels.parse(it.payload) }
                // `result` is replaced only together with `listing`. If the first draft flagged
                // SHORT and the repair request then fails, the first draft is shown with its own
                // result, not an error.
                if (repaired != null) {
                    listing = repaired
                    result = fixed
                }
            }

            progress.dismiss()
            // A failure opens the error dialog. A success that did not parse shows the malformed
            // error. Otherwise the fields are filled; each `setText` triggers `refresh`, so the
            // new listing is saved.
            when (val r = result) {
                is AiRepository.AiResult.AiFailure -> aiError(r.error)
                else -> {
                    val l = listing
                    if (l == null) showError(getString(R.string.ptw_error_malformed))
                    else {
                        title.setText(l.title)
                        short.setText(l.shortDescription)
                        full.setText(l.fullDescription)
                        (r as? AiRepository.AiResult.AiSuccess)?.balance?.let { balance = it.toInt() }
                        updateCostLine()
                        // The toast names the units used when the reply reports them, or a plain
                        // "ready" text otherwise.
                        val used = (r as? AiRepository.AiResult.AiSuccess)?.used
                        toast(if (used != null) getString(R.string.ptw_ai_used, used, AiRepository.unitLabel(this@ListingWriterActivity))
                              else getString(R.string.ptw_ai_ready))
                    }
                }
            }
        }
    }

    /**
     * Exhaustive over the error enum. Only OUT_OF_UNITS adds a neutral button that opens AI
     * settings.
     */
    private fun aiError(e: AiRepository.AiError) {
        val msg = getString(when (e) {
            AiRepository.AiError.NO_KEY -> R.string.ptw_error_nokey
            AiRepository.AiError.OUT_OF_UNITS -> R.string.ptw_error_credits
            AiRepository.AiError.FAILED -> R.string.ptw_error_failed
            AiRepository.AiError.OFFLINE -> R.string.ptw_error_offline
            AiRepository.AiError.PAUSED -> R.string.ptw_error_paused
        })
        PromoUi.dialog(this).setTitle(R.string.ptw_error)
            .setView(PromoUi.dialogBody(this, msg))
            .setPositiveButton(R.string.ptw_ok, null)
            .apply {
                if (e == AiRepository.AiError.OUT_OF_UNITS) {
                    setNeutralButton(R.string.ptw_settings_title) { _, _ -> AiRepository.openSettings(this@ListingWriterActivity) }
                }
            }
            .show()
    }

    /**
     * Builds an offline listing from the profile, notes and tone, with the same replace
     * confirmation as AI generation.
     */
    private fun useTemplate() {
        val fill = {
            val l = CaptionTemplates.listingFor(profile, notes.text.toString(), tone)
            title.setText(l.title); short.setText(l.shortDescription); full.setText(l.fullDescription)
            toast(getString(R.string.ptw_listing_template_done))
        }
        if (current().isEmpty) fill() else confirmReplace(fill)
    }

    /**
     * Shows the no-AI line when AI is not configured. Otherwise it estimates from the prompt
     * length with 1200 as the second argument and shows a single value when the range bounds are
     * equal. For example, 3..5 gives "3–5" and 4..4 gives "4"; a known balance is appended after "
     * · ".
     */
    private fun updateCostLine() {
        val base = if (!AiRepository.isConfigured(this)) {
            getString(R.string.ptw_no_ai_line)
        } else {
            val (system, user) = listingPrompt()
            val range = AiRepository.estimateRange(system.length + user.length, 1200)
            val label = if (range.first == range.last) "${range.first}" else "${range.first}–${range.last}"
            val unit = AiRepository.unitLabel(this)
            getString(R.string.ptw_ai_cost, label, unit) +
                (balance?.let { " · " + getString(R.string.ptw_ai_balance, it, unit) }.orEmpty())
        }
        costLine.text = base
    }

    // ---- localization ---------------------------------------------------------

    private fun renderTranslations() {
        translations.removeAllViews()
        val locales = store.getListingLocales(pkg)
        if (locales.isEmpty()) {
            translations.addView(PromoUi.text(this, getString(R.string.ptw_listing_locales_empty), AppType.Role.Body,
                Tokens.onSurfaceVariant(this)))
            return
        }
        val ui = PromoUi
        val card = ui.card(this, false)
        for (code in locales) {
            val l = store.getListing(pkg, code) ?: continue
            val flags = l.flaggedFields
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                minimumHeight = dp(56)
                setPadding(Space.lg, Space.sm, Space.lg, Space.sm)
                background = ui.ripple(this@ListingWriterActivity, 0, 0f)
                isClickable = true; isFocusable = true
                addView(ui.text(context, localeName(code), AppType.Role.BodyStrong,
                    Tokens.onSurface(context)))
                addView(ui.text(context,
                    if (flags.isEmpty()) l.title else getString(R.string.ptw_listing_locales_flagged),
                    AppType.Role.Caption,
                    if (flags.isEmpty()) Tokens.onSurfaceVariant(context) else Tokens.warning(context)))
                // The row captures the listing as loaded at render time; rows are rebuilt after
                // each save.
                setOnClickListener { editTranslation(code, l) }
            })
        }
        translations.addView(card, PromoUi.lpMatch())
    }

    /** View/edit one saved translation — editable so it stays under the user's control. */
    private fun editTranslation(code: String, l: PromoteCopy.Listing) {
        // The inputs are built in TITLE, SHORT, FULL order, so `edits[0..2]` line up with the
        // Listing constructor. The counters here update live, but there is no lint, and nothing is
        // saved until the positive button is pressed.
        val ui = PromoUi
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.xl, Space.sm, Space.xl, Space.sm)
        }
        val fields = listOf(
            ListingLint.Field.TITLE to l.title,
            ListingLint.Field.SHORT to l.shortDescription,
            ListingLint.Field.FULL to l.fullDescription,
        )
        val edits = fields.map { (field, value) ->
            val counter = ui.text(this, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this))
            val edit = ui.field(this, fieldName(field),
                field != ListingLint.Field.TITLE,
                if (field == ListingLint.Field.FULL) 5 else 1).apply { setText(value) }
            // Local to each field so it updates only this field's counter.
            fun refresh() {
                val count = ListingLint.countOf(field, edit.text.toString())
                counter.text = getString(R.string.ptw_listing_count, count.length, count.limit)
                counter.setTextColor(if (count.over) Tokens.error(this@ListingWriterActivity)
                                     else Tokens.onSurfaceVariant(this@ListingWriterActivity))
            }
            edit.addTextChangedListener(after { refresh() })
            refresh()
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(ui.label(context, fieldName(field)), ui.lpWeight())
                addView(counter)
            })
            content.addView(edit, ui.lpMatch())
            edit
        }
        PromoUi.dialog(this).setTitle(localeName(code))
            .setView(ScrollView(this).apply { addView(content) })
            .setPositiveButton(R.string.ptw_listing_use) { _, _ ->
                store.saveListing(pkg, code, PromoteCopy.Listing(
                    edits[0].text.toString().trim(), edits[1].text.toString().trim(), edits[2].text.toString().trim()))
                // Re-rendered so the row's title and flag state reflect the saved edit.
                renderTranslations()
            }
            .setNeutralButton(R.string.ptw_listing_copy) { _, _ ->
                copy(edits.joinToString("\n\n") { it.text.toString().trim() })
            }
            .setNegativeButton(R.string.ptw_cancel, null).show()
    }

    /**
     * Needs a non-blank title and full description; the short one may be blank. The price is
     * estimated once from the first supported locale's prompt, with a third of the user prompt
     * length as the second argument. For example, a 900-character user prompt gives 300. The range
     * is always printed with a dash, even when both ends match.
     */
    private fun pickLocales() {
        val l = current()
        if (l.title.isBlank() || l.fullDescription.isBlank()) {
            toast(getString(R.string.ptw_listing_need_en)); return
        }
        val locales = PromoteModels.supportedLocales()
        // Tracks the checked state for each row of the dialog; the chosen codes keep
        // `supportedLocales()` order.
        val flags = BooleanArray(locales.size)
        // Price one translation request; each chosen locale is its own call.
        val (system, user) = PromoteModels.translationPrompt(l, locales.first())
        val printRange = AiRepository.estimateRange(system.length + user.length, user.length / 3)
        val pricing = if (AiRepository.isConfigured(this))
            getString(R.string.ptw_listing_translate_price, printRange.first.toString() + "–" + printRange.last,
                AiRepository.unitLabel(this))
        else getString(R.string.ptw_no_ai_line)
        PromoUi.dialog(this).setTitle(getString(R.string.ptw_listing_translate_body) + "\n" + pricing)
            .setMultiChoiceItems(locales.map { localeName(it.code) }.toTypedArray(), flags) { _, which, checked -> flags[which] = checked }
            .setPositiveButton(R.string.ptw_listing_translate_pick) { _, _ ->
                val chosen = locales.filterIndexed { i, _ -> flags[i] }.map { it.code }
                if (chosen.isNotEmpty()) translate(l, chosen)
            }
            .setNegativeButton(R.string.ptw_cancel, null).show()
    }

    /**
     * One API call per locale, with live "2 of 3" progress so the user can see
     * the job take time and cancel between locales; finished locales are saved.
     */
    private fun translate(source: PromoteCopy.Listing, chosen: List<String>) {
        if (aiJob?.isActive == true) return   // don't clobber an in-flight job
        val progress = PromoUi.progress(this, getString(R.string.ptw_progress_translating,
            1, chosen.size, localeName(chosen.first()))) { call.cancel(); aiJob?.cancel() }
        aiJob = lifecycleScope.launch {
            var failure: AiRepository.AiError? = null
            var malformed = 0
            for ((i, code) in chosen.withIndex()) {
                progress.update(getString(R.string.ptw_progress_translating, i + 1, chosen.size, localeName(code)),
                    i * 100 / chosen.size)
                val locale = PromoteModels.supportedLocales().first { it.code == code }
                val (system, user) = PromoteModels.translationPrompt(source, locale)
                when (val r = AiRepository.request(this@ListingWriterActivity, system, user, 3500, call)) {
                    is AiRepository.AiResult.AiFailure -> { failure = r.error; break }
                    is AiRepository.AiResult.AiSuccess -> {
                        val translated = PromoteModels.parse(r.payload)
                        if (translated != null) {
                            store.saveListing(pkg, code, translated)
                        } else malformed += 1
                        // The balance is taken from every successful reply, so the last one wins.
                        r.balance?.let { balance = it.toInt() }
                    }
                }
            }
            progress.dismiss()
            renderTranslations()
            updateCostLine()
            val err = failure
            // A request failure is reported first; unparsed translations are reported only when no
            // request failed.
            when {
                err != null -> aiError(err)
                malformed > 0 -> showError(getString(R.string.ptw_error_malformed))
                else -> toast(getString(R.string.ptw_listing_translate_done))
            }
        }
    }

    /**
     * Stops any request still in flight; `lifecycleScope` cancels its own coroutines when the
     * activity is destroyed.
     */
    override fun onDestroy() {
        call.cancel()
        super.onDestroy()
    }
}
