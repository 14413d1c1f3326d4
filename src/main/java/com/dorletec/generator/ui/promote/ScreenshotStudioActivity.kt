package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.AiRepository
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle
import app.core.DeviceSpec
import app.core.PromoStyles
import app.core.PromoteCopy
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Screenshot studio: imports the app's screenshots, gives each a caption (typed or written by AI),
 * styles them (background, device frame) and exports captioned Play screenshots for a device size
 * (PNG + ZIP, checked against Play's rules) or a social pack (one board per post size + captions).
 * The preview shows the Play screenshots in "play" mode and the social boards in "social" mode.
 */
class ScreenshotStudioActivity : PromoteBaseActivity() {

    var screens: List<File> = emptyList()
    val style = PromoStyles.CaptionStyle()
    val call = AiRepository.CallHandle()
    /** "play" or "social". */
    var mode = "play"
    private var spec = DeviceSpec.CanvasSpec.PHONE
    private var badge = PromoStyles.SocialBadge.CLASSIC
    private val captions = HashMap<String, String>()
    private var loaded: Map<String, Bitmap?> = emptyMap()
    private var previewJob: Job? = null

    private lateinit var previewRow: LinearLayout
    private lateinit var captionBox: LinearLayout
    private lateinit var countLine: TextView
    private var selectBg: ((String) -> Unit)? = null

    override fun onReady(savedInstanceState: Bundle?) {
        restore()
        val ui = PromoUi
        val root = ui.root(this)
        root.addView(ui.topBar(this, getString(R.string.studio_title), profile.appName))
        val (scroll, column) = ui.page(this)
        root.addView(scroll, LinearLayout.LayoutParams(ui.MATCH, 0, 1f))

        column.addView(ui.section(this, getString(R.string.studio_preview)))
        previewRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        column.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(previewRow) })
        column.addView(ui.chips(this, listOf("play" to getString(R.string.studio_mode_play), "social" to getString(R.string.studio_mode_social)), mode) {
            mode = it; changed(); build()
        }.first, ui.lpMatch(Space.sm))

        column.addView(ui.section(this, getString(R.string.studio_screens), getString(R.string.studio_screens_hint)))
        countLine = ui.text(this, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this))
        column.addView(countLine)
        column.addView(ui.button(this, getString(R.string.studio_add_screens), PromoUi.Btn.TONAL, R.drawable.ic_image) {
            pickImages(true) { uris -> lifecycleScope.launch { AddScreens(this@ScreenshotStudioActivity, uris)() } }
        }, ui.lpMatch(Space.sm))
        captionBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(captionBox, ui.lpMatch(Space.sm))
        column.addView(ui.button(this, getString(R.string.studio_ai_captions), PromoUi.Btn.OUTLINE) { aiCaptions() }, ui.lpMatch(Space.sm))

        column.addView(ui.section(this, getString(R.string.studio_style)))
        val bgChips = ui.chips(this, BackgroundKind.values().map { it.key to it.key.replaceFirstChar { c -> c.uppercase() } },
            style.backgroundKind().key) { key ->
            val kind = BackgroundKind.fromKey(key)
            // The picture background needs a picture: without one the picker opens instead.
            if (kind == BackgroundKind.IMAGE && style.backgroundPath().isBlank()) pickStyleBackground()
            else { style.setBackgroundKind(kind); changed(); build() }
        }
        selectBg = bgChips.second
        column.addView(bgChips.first)
        column.addView(ui.button(this, getString(R.string.studio_pick_bg), PromoUi.Btn.OUTLINE, R.drawable.ic_image) { pickStyleBackground() },
            ui.lpMatch(Space.sm))
        column.addView(ui.chips(this, FrameStyle.values().map { it.key to it.key.replaceFirstChar { c -> c.uppercase() } }, style.frame.key) {
            style.frame = FrameStyle.fromKey(it); changed(); build()
        }.first, ui.lpMatch(Space.sm))

        column.addView(ui.section(this, getString(R.string.studio_play_size)))
        column.addView(ui.chips(this, DeviceSpec.CanvasSpec.values().map { it.id to setLabelPlain(it) }, spec.id) { id ->
            spec = DeviceSpec.CanvasSpec.values().first { it.id == id }; changed(); build()
        }.first)
        column.addView(ui.section(this, getString(R.string.studio_social_layout)))
        column.addView(ui.chips(this, PromoStyles.SocialBadge.values().map { it.key to it.key.replaceFirstChar { c -> c.uppercase() } }, badge.key) {
            badge = PromoStyles.SocialBadge.fromKey(it); changed(); build()
        }.first)

        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(Space.lg, Space.sm, Space.lg, Space.md)
            setBackgroundColor(Tokens.surface(context))
        }
        bar.addView(ui.button(this, getString(R.string.studio_export_play), PromoUi.Btn.PRIMARY, R.drawable.ic_save) { exportPlay() },
            ui.lpWeight(marginEnd = Space.sm))
        bar.addView(ui.button(this, getString(R.string.studio_export_social), PromoUi.Btn.OUTLINE) { exportSocial() }, ui.lpWeight())
        root.addView(bar)
        setContentView(root)
        loadScreens()
    }

    override fun onIconLoaded() { if (::previewRow.isInitialized) build() }

    /** Reads the imported screenshots (sources folder) and their preview bitmaps, then redraws. */
    fun loadScreens() {
        lifecycleScope.launch {
            screens = store.listSourceFiles(pkg)
            loaded = withContext(Dispatchers.IO) { loadScreensLoaded() }
            renderCaptions()
            build()
        }
    }

    private fun renderCaptions() {
        countLine.text = getString(R.string.studio_count, screens.size)
        captionBox.removeAllViews()
        screens.forEachIndexed { i, f ->
            val field = PromoUi.field(this, getString(R.string.studio_caption_hint, i + 1)).apply {
                setText(captions[f.name].orEmpty())
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable?) { captions[f.name] = s?.toString().orEmpty(); changed(); build() }
                })
            }
            captionBox.addView(field, PromoUi.lpMatch(Space.xs))
        }
    }

    /** Redraws the preview thumbnails for the current mode, off the main thread. */
    fun build() {
        if (!::previewRow.isInitialized) return
        previewJob?.cancel()
        val shots = screens.mapNotNull { f -> loaded[f.name]?.let { f.name to it } }
        val caps = HashMap(captions)
        val ic = icon
        val thumbH = dp(180)
        previewJob = lifecycleScope.launch {
            val bg = style.backgroundPath().takeIf { it.isNotBlank() }?.let { withContext(Dispatchers.IO) { schedulePreviewBackground(it) } }
            val feature = withContext(Dispatchers.IO) { schedulePreviewFeature() }
            val thumbs = withContext(Dispatchers.Default) {
                buildPreviewShots(this@ScreenshotStudioActivity, shots, thumbH, spec, style, profile, caps, bg, badge, ic, feature, tagline())
            }
            previewRow.removeAllViews()
            thumbs.forEach { (label, bmp) ->
                previewRow.addView(ImageView(this@ScreenshotStudioActivity).apply {
                    setImageBitmap(bmp)
                    contentDescription = label
                }, LinearLayout.LayoutParams(bmp.width, bmp.height).apply { marginEnd = Space.sm })
            }
        }
    }

    fun changed() = save()

    fun formatLabel(ar: DeviceSpec.AspectRatio): String =
        getString(R.string.studio_ratio_label, ar.key.replaceFirstChar { it.uppercase() }, ar.width, ar.height)

    fun setLabelPlain(spec: DeviceSpec.CanvasSpec): String = getString(when (spec) {
        DeviceSpec.CanvasSpec.PHONE -> R.string.studio_spec_phone
        DeviceSpec.CanvasSpec.TABLET_7 -> R.string.studio_spec_tablet7
        DeviceSpec.CanvasSpec.TABLET_10 -> R.string.studio_spec_tablet10
    })

    private fun tagline(): String = store.getListing(pkg)?.shortDescription?.takeIf { it.isNotBlank() } ?: profile.shortDescription

    private fun pickStyleBackground() {
        pickImages(false) { uris ->
            lifecycleScope.launch {
                pickBackground(uris)
                selectBg?.invoke(style.backgroundKind().key)
            }
        }
    }

    /** The AI writes one caption per screen (one line each in the listing's full description). */
    private fun aiCaptions() {
        if (screens.isEmpty()) { toast(getString(R.string.studio_need_screens), true); return }
        val sys = "You write short captions (max 40 characters) for an app's store screenshots. " +
            "Reply with one JSON object: {\"title\": app name, \"shortDescription\": tagline, " +
            "\"fullDescription\": the captions, one per line, in screen order}."
        // The reply form carries the current captions (or each screen's number), one line per screen.
        val current = screens.mapIndexed { i, f -> captions[f.name]?.takeIf { it.isNotBlank() } ?: "Screen ${i + 1}" }
        val user = "App: ${profile.appName}\nAbout: ${profile.description}\nWrite ${screens.size} captions. " +
            "Reply with one JSON object with the same keys.\n" +
            PromoteCopy.listingToJson(PromoteCopy.Listing(profile.appName, tagline(), current.joinToString("\n")))
        val dlg = PromoUi.progress(this, getString(R.string.studio_ai_working)) { call.cancel() }
        lifecycleScope.launch { AiCaptionsGo(this@ScreenshotStudioActivity, sys, user, dlg)() }
    }

    /** Fills the screens' captions, in order, from the lines of [listing]'s full description. */
    fun fillCaptions(listing: PromoteCopy.Listing) {
        val lines = listing.fullDescription.lines().map { it.trim().trimStart('-', '*', '•').trim() }.filter { it.isNotEmpty() }
        screens.forEachIndexed { i, f -> lines.getOrNull(i)?.let { captions[f.name] = it } }
        renderCaptions()
        changed()
        build()
    }

    fun showAiError(error: AiRepository.AiError) {
        showError(getString(when (error) {
            AiRepository.AiError.NO_KEY -> R.string.ptw_error_nokey
            AiRepository.AiError.OUT_OF_UNITS -> R.string.ptw_error_credits
            AiRepository.AiError.FAILED -> R.string.ptw_error_failed
            AiRepository.AiError.OFFLINE -> R.string.ptw_error_offline
            AiRepository.AiError.PAUSED -> R.string.ptw_error_paused
        }))
    }

    private fun exportPlay() {
        if (screens.isEmpty()) { toast(getString(R.string.studio_need_screens), true); return }
        runExport(getString(R.string.studio_exporting), ExportPlay(style, this, spec, screens, true, HashMap(captions)))
    }

    private fun exportSocial() {
        if (screens.isEmpty()) { toast(getString(R.string.studio_need_screens), true); return }
        val files = screens
        val text = screens.mapNotNull { captions[it.name]?.takeIf { c -> c.isNotBlank() } }.joinToString("\n")
        val tag = tagline()
        runExport(getString(R.string.studio_exporting)) { progress -> exportSocialPack(files, style, text, badge, tag, progress) }
    }

    private fun save() {
        store.saveTool(pkg, TOOL, JsonObject().apply {
            addProperty("mode", mode); addProperty("spec", spec.id); addProperty("badge", badge.key)
            addProperty("bg", style.backgroundKind().key); addProperty("bgPath", style.backgroundPath())
            addProperty("frame", style.frame.key)
            add("captions", JsonObject().apply { captions.forEach { (k, v) -> addProperty(k, v) } })
        }.toString())
    }

    private fun restore() {
        runCatching {
            val o = JsonParser.parseString(store.getTool(pkg, TOOL) ?: return).asJsonObject
            fun s(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
            mode = s("mode") ?: "play"
            spec = DeviceSpec.CanvasSpec.values().firstOrNull { it.id == s("spec") } ?: DeviceSpec.CanvasSpec.PHONE
            badge = PromoStyles.SocialBadge.fromKey(s("badge"))
            style.setBackgroundKind(BackgroundKind.fromKey(s("bg")))
            style.setBackgroundPath(s("bgPath").orEmpty())
            style.frame = FrameStyle.fromKey(s("frame"))
            o.getAsJsonObject("captions")?.entrySet()?.forEach { captions[it.key] = it.value.asString }
        }
    }

    companion object {
        /** The promo video reads the captions from this record. */
        const val TOOL = "screens"
    }
}
