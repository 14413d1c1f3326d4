/*
 * Edits a store feature graphic for one package and exports it as a 1024×500 PNG or JPEG. The
 * design is read from the store as JSON, mutated in place by the controls and written back on
 * every edit through changed() or save(), while FeatureCanvasView draws it and reports which
 * elements fall outside the safe zone. Template thumbnails and the screenshot and background
 * images load in coroutines off the main thread and are applied back on it. Export renders the
 * design, encodes it, checks its size and alpha, then writes a package copy, saves the file and
 * records the result in the checklist.
 */
package com.dorletec.generator.ui.promote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.AppDispatchers
import app.core.BackgroundType
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle
import app.core.ChecklistModel
import app.core.ExportHelper
import app.core.PngEncoder
import app.core.PromoteProfile
import app.core.Template
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Feature graphic editor: 1024×500 PNG or JPEG without alpha. The canvas shows
 * the safe zone and warns when an element leaves it.
 */
class FeatureGraphicActivity : PromoteBaseActivity() {

    /**
     * Renders the design and holds the selected element kind plus the screenshot and background
     * bitmaps that export() reads back.
     */
    internal lateinit var canvasView: FeatureCanvasView
    /**
     * The single design object every control mutates; applyTemplate replaces it, and lambdas read
     * the property rather than a captured instance, so they keep writing into the current design.
     */
    internal lateinit var design: Template.Design
    private lateinit var warning: TextView
    private lateinit var templateRow: LinearLayout
    private lateinit var elementPanel: LinearLayout
    /**
     * Setter returned by the background chip group, kept so a background changed in code also
     * moves the chip highlight.
     */
    private var selectBg: ((String) -> Unit)? = null
    /**
     * The last thumbnail job, held so that a newer rebuild can cancel a render that is still
     * running.
     */
    private var thumbJob: Job? = null
    /**
     * Export format key, either "png" or "jpg"; it lives outside the design, so it is not saved
     * and starts as "png" each time the activity is created.
     */
    private var format = "png"

    override fun onReady(savedInstanceState: Bundle?) {
        // Restores the saved design for this package; if there is none, builds one from the first
        // template spec, using the profile's short description as the subtitle.
        design = Template.Design.fromJson(store.getTool(pkg, TOOL)) ?: Template.build(
            Template.specs().first().id, profile, profile.shortDescription
        )

        val ui = PromoUi
        val root = ui.root(this)
        root.addView(
            PromoUi.topBar(this, getString(R.string.promo_feature_title), getString(R.string.promo_feature_hint))
        )
        val (scrollView, column) = ui.page(this)
        // Zero height with weight 1 lets the scrolling page take the space left above the bottom
        // bar.
        root.addView(scrollView, LinearLayout.LayoutParams(ui.MATCH, 0, 1f))
        root.addView(bottomBar())
        setContentView(root)

        // Canvas in an outlined frame
        canvasView = FeatureCanvasView(this).apply {
            setProfile(profile)
            setDesign(design)
            contentDescription = getString(R.string.promo_a11y_canvas)
            // Selecting an element rebuilds the panel, each render re-validates the elements to
            // refresh the warning, and edits made on the canvas are saved at once.
            onSelect = { renderElementPanel() }
            onRendered = { elements -> showSafeWarning(Template.validate(elements)) }
            onEdited = { save() }
        }
        val frame = FrameLayout(this).apply {
            background = PromoUi.shape(
                Tokens.surface(context), Radius.md, Tokens.outline(context)
            )
            // The 1dp padding leaves the outline stroke visible around the canvas, and
            // clipToOutline trims the canvas to the rounded corners.
            setPadding(dp(1), dp(1), dp(1), dp(1))
            clipToOutline = true
            addView(canvasView)
        }
        column.addView(frame, PromoUi.lpMatch(Space.sm))

        val canvasCaption = PromoUi.text(this, getString(R.string.promo_f_canvas_hint),
            AppType.Role.Caption, Tokens.onSurfaceVariant(this))
        canvasCaption.setPadding(Space.xs, Space.sm, 0, 0)
        column.addView(canvasCaption)

        // Hidden until showSafeWarning receives a non-empty set.
        val warningLabel = PromoUi.text(this, "", AppType.Role.Caption, Tokens.warning(this)).apply {
            visibility = View.GONE
            setPadding(Space.xs, Space.xs, 0, 0)
        }
        warning = warningLabel
        column.addView(warningLabel)

        // The safe-zone overlay starts switched on, matching the true passed in.
        column.addView(PromoUi.switchRow(this, getString(R.string.promo_safezone_show),
            getString(R.string.promo_safezone_hint), true) { on -> canvasView.setShowSafeZone(on) })

        // Templates - horizontal scroll of thumbnails
        column.addView(PromoUi.section(this, getString(R.string.promo_templates)))
        templateRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        column.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(templateRow)
        })

        // Text
        column.addView(PromoUi.section(this, getString(R.string.promo_f_text)))
        column.addView(PromoUi.label(this, getString(R.string.promo_f_title)))
        column.addView(textField(design.title) { value -> design.title = value }, PromoUi.lpMatch())
        column.addView(PromoUi.label(this, getString(R.string.promo_f_subtitle)))
        column.addView(textField(design.subtitle) { value -> design.subtitle = value }, PromoUi.lpMatch())

        // Element editing - select then resize, move, align
        column.addView(PromoUi.section(this, getString(R.string.promo_f_elements), getString(R.string.promo_f_elements_hint)))
        elementPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(elementPanel, PromoUi.lpMatch())

        // Background
        column.addView(PromoUi.section(this, getString(R.string.promo_f_background)))
        // Picking IMAGE while no image URI is stored opens the picker instead of switching the
        // background here.
        val bgPair = PromoUi.chips(this, BackgroundKind.values().map { it.key to bgLabel(it) },
            design.background.key) { key ->
            val type = BackgroundKind.fromKey(key)
            if (type == BackgroundKind.IMAGE && design.imageUri.isBlank()) pickBackground()
            else setBg(type)
        }
        selectBg = bgPair.second
        column.addView(bgPair.first)
        column.addView(PromoUi.button(this, getString(R.string.promo_f_pick_bg),
            PromoUi.Btn.OUTLINE, R.drawable.ic_image) { pickBackground() }, PromoUi.lpMatch(Space.sm))

        // Accent; the "auto" swatch is shown in the surface variant colour
        column.addView(PromoUi.label(this, getString(R.string.promo_accent)))
        // A blank or unparsable accent becomes TRANSPARENT, which selects the "auto" swatch below.
        val accentArgb = PromoteProfile.normalizeHex(design.accent)
            ?.let { PromoteProfile.toArgb(it) } ?: Color.TRANSPARENT
        // The transparent entry is swapped for the surface variant colour so it can be seen, and
        // choosing that colour stores an empty accent; any other colour is stored as #RRGGBB.
        column.addView(PromoUi.swatches(this, listOf(
            Color.TRANSPARENT, Color.WHITE, 0xFF0B1220.toInt(),
            PromoteProfile.toArgb(profile.primaryColor),
            PromoteProfile.toArgb(profile.accentColor), 0xFFFACC15.toInt())
            .map { if (it == 0) Tokens.surfaceVariant(this) else it },
            if (accentArgb == 0) Tokens.surfaceVariant(this) else accentArgb,
            { c -> if (c == Tokens.surfaceVariant(this)) getString(R.string.promo_auto) else hex(c) },
            { c -> design.accent = if (c == Tokens.surfaceVariant(this)) "" else hex(c); changed() }))

        // Device frame
        column.addView(PromoUi.section(this, getString(R.string.promo_f_frame)))
        column.addView(PromoUi.chips(this, FrameStyle.values().map { it.key to frameLabel(it) },
            design.frame.key) { key -> design.frame = FrameStyle.fromKey(key); changed() }.first)
        column.addView(PromoUi.button(this, getString(R.string.promo_f_pick_shot),
            PromoUi.Btn.OUTLINE, R.drawable.ic_image) { pickScreenshot() }, PromoUi.lpMatch(Space.sm))

        column.addView(PromoUi.section(this, getString(R.string.promo_format), getString(R.string.promo_f_format_hint)))
        // Only updates the field; the choice takes effect at export time.
        column.addView(PromoUi.chips(this, listOf("png" to getString(R.string.promo_fmt_png), "jpg" to getString(R.string.promo_fmt_jpg)),
            format) { value -> format = value }.first)

        // Runs after every view is attached, so the panel, canvas and thumbnail row all exist.
        renderElementPanel()
        loadAssets()
        buildTemplateThumbs()
    }

    /**
     * Thumbnails are redrawn because they include the icon, which can arrive after the first
     * render.
     */
    override fun onIconLoaded() {
        canvasView.setIcon(icon)
        buildTemplateThumbs()
    }

    /** Thumbnails are rendered off the main thread. */
    private fun buildTemplateThumbs() {
        // Returns while the row has not been built yet, for example if the icon loads before
        // onReady has finished.
        if (!::templateRow.isInitialized) return
        // Profile and icon are read on the main thread, so the background render works on fixed
        // values.
        val profileSnapshot = profile
        val iconSnapshot = icon
        val activity = this
        // Cancels an earlier render, so an older result cannot replace newer thumbnails.
        thumbJob?.cancel()
        thumbJob = lifecycleScope.launch {
            val thumbs = withContext(AppDispatchers.io) {
                renderTemplateThumbs(activity, profileSnapshot, iconSnapshot)
            }
            // lifecycleScope resumes on the main thread after withContext, so touching views here
            // is allowed.
            templateRow.removeAllViews()
            thumbs.forEachIndexed { index, (spec, bitmap) ->
                templateRow.addView(ImageView(this@FeatureGraphicActivity).apply {
                    setImageBitmap(bitmap)
                    scaleType = ImageView.ScaleType.FIT_XY
                    contentDescription = getString(R.string.promo_a11y_template_n, index + 1)
                    // The thumbnail of the active template gets a 2dp primary border; the others
                    // get the outline colour.
                    background = PromoUi.shape(Tokens.surface(context), Radius.sm,
                        if (spec.id == design.templateId) Tokens.primary(context) else Tokens.outline(context), dp(2))
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                    isClickable = true
                    isFocusable = true
                    setOnClickListener { applyTemplate(spec.id) }
                }, LinearLayout.LayoutParams(dp(164), dp(84)).apply { marginEnd = Space.sm })
            }
        }
    }

    /**
     * Rebuilds the elements from the chosen template while keeping the title, subtitle, frame and
     * image URI, and clears bgText.
     */
    private fun applyTemplate(templateId: String) {
        val old = design
        design = Template.build(templateId, profile, old.subtitle).copy(
            title = old.title,
            frame = old.frame,
            bgText = "", imageUri = old.imageUri
        )
        // A template that asks for an image background falls back to BRAND_MESH when no image has
        // been picked.
        if (design.background == BackgroundKind.IMAGE && design.imageUri.isBlank())
            design.background = BackgroundKind.BRAND_MESH
        canvasView.setDesign(design)
        // Clears the selection, because the previous element settings no longer apply to the new
        // layout.
        canvasView.selected = null
        selectBg?.invoke(design.background.key)
        save()
        // Thumbnails are rebuilt so the highlight moves to the new template.
        buildTemplateThumbs()
        renderElementPanel()
    }

    /**
     * Rebuilds the whole panel from scratch for the currently selected element kind; it is called
     * on selection changes and after template changes.
     */
    internal fun renderElementPanel() {
        if (!::elementPanel.isInitialized) return
        elementPanel.removeAllViews()
        // element selector
        val chipPair = PromoUi.chips(this, Template.ElementKind.values().map { it.name to elementLabel(it) },
            canvasView.selected?.name) { id ->
            canvasView.selected = Template.ElementKind.valueOf(id)
        }
        elementPanel.addView(chipPair.first)

        // With nothing selected, only the chips and a hint are shown.
        val kind = canvasView.selected ?: run {
            elementPanel.addView(PromoUi.text(this, getString(R.string.promo_f_select_hint),
                AppType.Role.Caption, Tokens.onSurfaceVariant(this)))
            return
        }
        // A kind missing from the design is added as a hidden element at x 0.75, y 0.5 with scale
        // 0.9 for DEVICE and 0.3 otherwise, so later edits persist with the design.
        val el = design.elementOf(kind) ?: Template.Element(
            kind, 0.75f, 0.5f, if (kind == Template.ElementKind.DEVICE) 0.9f else 0.3f, visible = false
        ).also { design.elements.add(it) }

        // Visibility toggle
        elementPanel.addView(PromoUi.switchRow(this,
            getString(R.string.promo_f_visible, elementLabel(kind)), null, el.visible) { on ->
            el.visible = on
            // Turning on an element whose scale has shrunk below 0.05 restores it to 0.3, so it
            // does not reappear almost invisible.
            if (on && el.scale < 0.05f) el.scale = 0.3f
            changed()
        })

        // Resize step
        val sizeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        sizeRow.addView(PromoUi.button(this, getString(R.string.promo_f_smaller), PromoUi.Btn.OUTLINE, R.drawable.ic_remove) {
            // Each tap divides the scale by 1.1 with a floor of 0.03; 0.3 becomes about 0.273, and
            // 0.032 becomes 0.03.
            el.scale = (el.scale / 1.1f).coerceAtLeast(0.03f); changed()
        }, PromoUi.lpWeight(marginEnd = Space.sm))
        sizeRow.addView(PromoUi.button(this, getString(R.string.promo_f_larger), PromoUi.Btn.OUTLINE, R.drawable.ic_add) {
            // Each tap multiplies the scale by 1.1 with a cap of 1.4; 1.3 would give 1.43 and is
            // clamped to 1.4.
            el.scale = (el.scale * 1.1f).coerceAtMost(1.4f); changed()
        }, PromoUi.lpWeight())
        elementPanel.addView(sizeRow, PromoUi.lpMatch(Space.sm))

        // Nudge
        val moveRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Horizontal steps are 0.03 and vertical steps are 0.05 in the design's x and y units.
        listOf(
            R.string.promo_f_nudge_left to (-0.03f to 0f),
            R.string.promo_f_nudge_up to (0f to -0.05f),
            R.string.promo_f_nudge_down to (0f to 0.05f),
            R.string.promo_f_nudge_right to (0.03f to 0f)
        ).forEachIndexed { index, (res, delta) ->
            moveRow.addView(PromoUi.button(this, getString(res), PromoUi.Btn.TEXT) {
                // The clamp ranges reach past 0 and 1, so an element can be pushed partly off the
                // canvas; x at 1.19 nudged right becomes 1.22 and is clamped to 1.2.
                el.x = (el.x + delta.first).coerceIn(-0.2f, 1.2f)
                el.y = (el.y + delta.second).coerceIn(-0.3f, 1.3f)
                changed()
            }, PromoUi.lpWeight(marginEnd = if (index < 3) Space.xs else 0))
        }
        elementPanel.addView(moveRow, PromoUi.lpMatch(Space.xs))

        // Text alignment for the two text blocks
        if (kind == Template.ElementKind.TITLE || kind == Template.ElementKind.TAGLINE) {
            // Alignment is stored as an Int 0, 1 or 2 for left, centre and right; the chips use
            // its string form as their key.
            elementPanel.addView(PromoUi.chips(this, listOf(
                "0" to getString(R.string.promo_f_align_left),
                "1" to getString(R.string.promo_f_align_center),
                "2" to getString(R.string.promo_f_align_right)
            ), el.align.toString()) { value -> el.align = value.toInt(); changed() }.first)
        }
    }

    /**
     * An empty set hides the warning; otherwise it lists the labels of the offending elements.
     */
    private fun showSafeWarning(warnings: Set<Template.ElementKind>) {
        if (warnings.isEmpty()) { warning.visibility = View.GONE; return }
        warning.text = getString(R.string.promo_f_bleed_warning,
            warnings.joinToString(", ") { elementLabel(it) })
        warning.visibility = View.VISIBLE
    }

    /**
     * Also moves the chip highlight, so callers outside the chip group keep the chips in sync.
     */
    internal fun setBg(type: BackgroundKind) {
        design.background = type
        selectBg?.invoke(type.key)
        changed()
    }

    /**
     * The common path for edits: the canvas is marked for redraw, then the design is persisted.
     */
    internal fun changed() {
        canvasView.markDirty()
        save()
    }

    /**
     * Writes the whole design as JSON under the TOOL key for this package.
     */
    private fun save() { store.saveTool(pkg, TOOL, design.toJson()) }

    // ------------------------------------------------------------------
    // Assets
    // ------------------------------------------------------------------

    private fun loadAssets() {
        // Loads the screenshot and then the background on the default dispatcher, and assigns both
        // to the canvas back on the main thread.
        lifecycleScope.launch {
            val shot = withContext(AppDispatchers.default) { loadScreenshot(this@FeatureGraphicActivity) }
            val bg = withContext(AppDispatchers.default) { loadBackground(this@FeatureGraphicActivity) }
            canvasView.screenshot = shot
            canvasView.bgImage = bg
        }
    }

    /**
     * Hands the picked URIs to the two-argument pickBackground, which is a different function from
     * this no-argument one.
     */
    private fun pickBackground() {
        pickImages(false) { uris ->
            lifecycleScope.launch { pickBackground(this@FeatureGraphicActivity, uris) }
        }
    }

    private fun pickScreenshot() {
        pickImages(false) { uris ->
            lifecycleScope.launch { applyPickedScreenshot(uris) }
        }
    }

    /**
     * The text is set before the watcher is attached, so filling in the stored value does not fire
     * onChange.
     */
    private fun textField(value: String, onChange: (String) -> Unit): EditText =
        PromoUi.field(this, "").apply {
            setText(value)
            addTextChangedListener(FeatureGraphicTextWatcher(this@FeatureGraphicActivity, onChange))
        }

    // ------------------------------------------------------------------
    // Bottom bar
    // ------------------------------------------------------------------

    private fun bottomBar(): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(Space.lg, Space.sm, Space.lg, Space.md)
        setBackgroundColor(Tokens.surface(context))
        addView(
            PromoUi.button(context, getString(R.string.promo_export), PromoUi.Btn.PRIMARY, R.drawable.ic_save) { export() },
            PromoUi.lpWeight()
        )
    }

    /**
     * The block's ExportOutcome, or a thrown error(), is handed to runExport.
     */
    private fun export() = runExport(getString(R.string.promo_f_exporting)) {
        // Rendered at 1024×500; the encoded file is checked for size and alpha below
        val output = Template.render(design, profile, icon, canvasView.screenshot, canvasView.bgImage)

        // JPEG goes through Bitmap.compress at quality 95; PNG goes through PngEncoder using the
        // bitmap's pixel array.
        val (data, fmt) = if (format == "jpg") {
            val jpg = ByteArrayOutputStream()
            output.compress(Bitmap.CompressFormat.JPEG, 95, jpg)
            jpg.toByteArray() to ExportHelper.Format.JPEG
        } else PngEncoder.encode(output.width, output.height,
            BackgroundType.pixelsOf(output)) to ExportHelper.Format.PNG

        // Verify the encoded output before recording it in the checklist
        val (w, h, alpha) = if (fmt == ExportHelper.Format.PNG) {
            // A PNG header that cannot be parsed aborts the export with "bad_png"; otherwise
            // width, height and alpha come from the parsed header.
            val header = PngEncoder.parseHeader(data) ?: error("bad_png")
            Triple(header.first, header.second, PngEncoder.hasAlpha(header.third))
        } else {
            // For JPEG only the bounds are decoded, to read the dimensions, and alpha is false
            // because the JPEG format has no alpha channel.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)
            Triple(opts.outWidth, opts.outHeight, false)
        }
        // The rendered bitmap is released once its bytes have been encoded and inspected.
        output.recycle()

        // Anything other than exactly 1024×500 without alpha throws before any file is written or
        // the checklist is changed.
        if (w != 1024 || h != 500 || alpha) error("feature_graphic_spec")

        // A copy in the package's own storage is the file offered for sharing, while
        // ExportHelper.build returns the saved URI in the chosen folder.
        val copy = store.getPackageFile(pkg, if (fmt == ExportHelper.Format.PNG) "feature_graphic.png" else "feature_graphic.jpg")
        copy.writeBytes(data)
        val uri = ExportHelper.build(this@FeatureGraphicActivity, data, fmt, folder, "${profile.appName} feature graphic 1024x500")
        // Records the checked width, height, alpha flag and current time in the package checklist.
        store.updateChecklist(pkg) { state ->
            ChecklistModel.recordFeatureGraphic(state, w, h, alpha, System.currentTimeMillis())
        }
        ExportOutcome(
            saved = listOf(uri),
            share = listOf(copy),
            mime = fmt.mime,
            notes = listOf(getString(R.string.promo_f_done, w, h, kb(data.size.toLong())))
        )
    }

    // ------------------------------------------------------------------
    // Labels
    // ------------------------------------------------------------------

    private fun elementLabel(kind: Template.ElementKind): String = when (kind) {
        Template.ElementKind.TITLE -> getString(R.string.promo_el_title)
        Template.ElementKind.TAGLINE -> getString(R.string.promo_el_tagline)
        Template.ElementKind.ICON -> getString(R.string.promo_el_icon)
        Template.ElementKind.DEVICE -> getString(R.string.promo_el_device)
    }

    private fun bgLabel(type: BackgroundKind): String = getString(when (type) {
        BackgroundKind.BRAND_MESH -> R.string.promo_bg_mesh
        BackgroundKind.BRAND_GRADIENT -> R.string.promo_bg_gradient
        BackgroundKind.BRAND_SOLID -> R.string.promo_bg_solid
        BackgroundKind.MIDNIGHT -> R.string.promo_bg_midnight
        BackgroundKind.LIGHT -> R.string.promo_bg_light
        BackgroundKind.SUNSET -> R.string.promo_bg_sunset
        BackgroundKind.OCEAN -> R.string.promo_bg_ocean
        BackgroundKind.MINT -> R.string.promo_bg_mint
        BackgroundKind.IMAGE -> R.string.promo_bg_image
    })

    private fun frameLabel(frame: FrameStyle): String = getString(when (frame) {
        FrameStyle.MIDNIGHT -> R.string.promo_frame_midnight
        FrameStyle.SILVER -> R.string.promo_frame_silver
        FrameStyle.CLAY -> R.string.promo_frame_clay
        FrameStyle.FRAMELESS -> R.string.promo_frame_frameless
    })

    /**
     * Masks off the alpha byte, so 0xFF0B1220 is formatted as "#0B1220"; Locale.US keeps the hex
     * digits in ASCII.
     */
    private fun hex(argb: Int): String =
        "#%06X".format(Locale.US, argb and 0xFFFFFF)

    companion object {
        // Key under which this tool's design JSON is stored per package.
        const val TOOL = "feature"
    }
}
