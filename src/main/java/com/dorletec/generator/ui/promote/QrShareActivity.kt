/*
 * Builds a screen for sharing a link to the app as a QR code: a tracked URL made from source,
 * medium and campaign values, a live preview with colour, logo and size options, share text, and
 * PNG/SVG or printable-card export. restore() loads the saved settings before the views are built,
 * and each later edit goes through changed(). changed() saves the settings, refreshes the URL and
 * share text, and schedules a debounced background render of the preview. Both export paths
 * re-encode the current URL and hand their files to runExport.
 */
package com.dorletec.generator.ui.promote

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.BackgroundType
import app.core.DeviceSpec
import app.core.ExportHelper
import app.core.PngEncoder
import app.core.PromoteProfile
import app.core.QrCodeEncoder
import app.core.QrPosterRenderer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QrShareActivity : PromoteBaseActivity() {

	/**
	 * Tracking values fed to DeviceSpec.buildUrl; empty until restored or typed.
	 */
	private var source = ""
	private var medium = ""
	private var campaign = ""
	/**
	 * Stored as hex strings so they persist as typed and feed both the SVG and, via toArgb, the
	 * bitmaps.
	 */
	private var dark = "#0B1220"
	private var light = "#FFFFFF"
	private var logo = true
	/**
	 * Target edge length for exports; the preview always renders against 512 instead.
	 */
	private var sizePx = 1024

	private lateinit var preview: ImageView
	private lateinit var info: TextView
	private lateinit var urlView: TextView
	private lateinit var shareField: EditText
	/**
	 * True once the user types in the share field; stops changed() from overwriting their text.
	 */
	private var shareEdited = false
	/**
	 * Only the newest render may finish; changed() cancels the previous one.
	 */
	private var renderJob: Job? = null
	/**
	 * Each entry pairs a field with its setter; rebuildUtm relies on the source field being added
	 * first.
	 */
	private val utmFields = mutableListOf<Pair<EditText, (String) -> Unit>>()

	override fun onReady(savedInstanceState: Bundle?) {
		// Must run before any view is created so fields, chips and switches start from saved
		// values.
		restore()
		val c = PromoUi.root(this)
		c.addView(PromoUi.topBar(this, getString(R.string.qr_title), profile.appName))
		val pair = PromoUi.page(this)
		c.addView(pair.first, LinearLayout.LayoutParams(PromoUi.MATCH, 0, 1f))
		val bottomBar = LinearLayout(this).apply {
			orientation = LinearLayout.HORIZONTAL
			setPadding(Space.lg, Space.sm, Space.lg, Space.md)
			setBackgroundColor(Tokens.surface(context))
			addView(
				PromoUi.button(context, getString(R.string.qr_export), PromoUi.Btn.PRIMARY, R.drawable.ic_export) { exportQr() },
				PromoUi.lpWeight(sideMargin = Space.sm)
			)
			addView(
				PromoUi.button(context, getString(R.string.qr_export_card), PromoUi.Btn.OUTLINE) { exportCard() },
				PromoUi.lpWeight()
			)
		}
		c.addView(bottomBar)
		setContentView(c)
		val v = pair.second

		// ---- UTM target URL
		v.addView(PromoUi.section(this, getString(R.string.qr_link_title), getString(R.string.qr_link_subtitle)))
		urlView = PromoUi.text(this, "", AppType.Role.Body, Tokens.primary(this)).apply {
			setTextIsSelectable(true)
			setPadding(Space.md, Space.md, Space.md, Space.md)
			background = PromoUi.shape(Tokens.surface(context), Radius.md, Tokens.outline(context))
		}
		v.addView(urlView, PromoUi.lpMatch())

		v.addView(PromoUi.label(this, getString(R.string.utm_source)))
		// Created after urlView exists, so typing here can reach changed() past its guard.
		v.addView(utmField(source, "qr") { source = it }, PromoUi.lpMatch())
		v.addView(PromoUi.chips(this, listOf("qr" to "qr", "poster" to "poster", "instagram" to "instagram",
			"website" to "website", "email" to "email"), null) { source = it; rebuildUtm() }.first)

		v.addView(PromoUi.label(this, getString(R.string.utm_medium)))
		v.addView(utmField(medium, "print") { medium = it }, PromoUi.lpMatch())
		v.addView(PromoUi.label(this, getString(R.string.utm_campaign)))
		v.addView(utmField(campaign, "launch") { campaign = it }, PromoUi.lpMatch())

		val linkBar = LinearLayout(this).apply {
			orientation = LinearLayout.HORIZONTAL
			addView(
				PromoUi.button(context, getString(R.string.copy_link), PromoUi.Btn.TONAL, R.drawable.ic_copy) { copy(getUrl()) },
				PromoUi.lpWeight(sideMargin = Space.sm)
			)
			addView(
				PromoUi.button(context, getString(R.string.open_link), PromoUi.Btn.OUTLINE, R.drawable.ic_open) {
					// Swallows the failure when no app can open the URL.
					runCatching {
						startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getUrl())))
					}
				},
				PromoUi.lpWeight()
			)
		}
		v.addView(linkBar, PromoUi.lpMatch(Space.md))

		// ---- Preview & Style
		v.addView(PromoUi.section(this, getString(R.string.qr_preview_title), getString(R.string.qr_preview_subtitle)))
		preview = ImageView(this).apply {
			scaleType = ImageView.ScaleType.FIT_CENTER
			background = PromoUi.shape(Tokens.surface(context), Radius.md, Tokens.outline(context))
			setPadding(dp(8), dp(8), dp(8), dp(8))
			contentDescription = getString(R.string.qr_preview_title)
		}
		v.addView(preview, LinearLayout.LayoutParams(PromoUi.MATCH, dp(260)))
		info = PromoUi.text(this, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this))
			.apply { setPadding(Space.xs, Space.sm, 0, 0) }
		v.addView(info)

		v.addView(
			PromoUi.switchRow(this, getString(R.string.qr_logo_title), getString(R.string.qr_logo_subtitle), logo) {
				logo = it
				changed()
			}
		)

		v.addView(PromoUi.label(this, getString(R.string.qr_colors)))
		val pairs = listOf(
			"#0B1220" to "#FFFFFF",
			profile.primaryColor to "#FFFFFF",
			PromoteProfile.darken(profile.primaryColor, 0.5f) to "#FFFFFF",
			"#000000" to "#FFFFFF",
			"#1E3A8A" to "#EFF6FF",
			"#064E3B" to "#ECFDF5"
		)
		val colors = pairs.map { PromoteProfile.toArgb(it.first) }
		// The selected swatch is matched by the ARGB of dark, so a colour not in the list leaves
		// none selected.
		v.addView(PromoUi.swatches(this, colors, PromoteProfile.toArgb(dark),
			{ c -> pairs.first { PromoteProfile.toArgb(it.first) == c }.let { "${it.first} / ${it.second}" } }) { c ->
			val p = pairs.first { PromoteProfile.toArgb(it.first) == c }
			dark = p.first
			light = p.second
			changed()
		})

		v.addView(PromoUi.label(this, getString(R.string.qr_size)))
		v.addView(
			PromoUi.chips(this, listOf("512" to "512 px", "1024" to "1024 px", "2048" to "2048 px"), "$sizePx") { sizePx = it.toInt(); changed() }.first
		)

		// ---- Pre-written share text
		v.addView(PromoUi.section(this, getString(R.string.share_text_title), getString(R.string.share_text_subtitle)))
		shareField = PromoUi.field(this, "", multiline = true, minLines = 3).apply {
			setText(defaultShareText())
			addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { shareEdited = true }
				override fun afterTextChanged(s: Editable?) {}
			})
		}
		// setText above already fired the watcher, so the flag is cleared to treat the default
		// text as unedited.
		shareEdited = false
		v.addView(shareField, PromoUi.lpMatch())
		val shareBar = LinearLayout(this).apply {
			orientation = LinearLayout.HORIZONTAL
			addView(
				PromoUi.button(context, getString(R.string.copy_text), PromoUi.Btn.TONAL, R.drawable.ic_copy) { copy(shareField.text.toString()) },
				PromoUi.lpWeight(sideMargin = Space.sm)
			)
			addView(
				PromoUi.button(context, getString(R.string.share), PromoUi.Btn.OUTLINE, R.drawable.ic_share) { shareText(shareField.text.toString()) },
				PromoUi.lpWeight()
			)
		}
		v.addView(shareBar, PromoUi.lpMatch(Space.sm))

		// The source field already holds source, so this only triggers the first save, URL update
		// and render.
		rebuildUtm()
	}

	// ---------- Render pipeline ----------

	override fun onIconLoaded() = changed()

	private fun changed() {
		// Callbacks such as onIconLoaded can arrive before onReady has built the views; nothing is
		// saved or rendered until then.
		if (!::urlView.isInitialized) return
		save()
		urlView.text = getUrl()

		// Refill default text unless user manually edited
		if (!shareEdited && ::shareField.isInitialized) {
			// setText fires onTextChanged, which sets shareEdited, so the next line must reset it.
			shareField.setText(defaultShareText())
			shareEdited = false
		}

		// Values are copied here so the background render uses the settings from when this change
		// happened.
		val d = dark
		val l = light
		val lg = logo
		val ic = icon
		val sz = sizePx

		renderJob?.cancel()
		renderJob = lifecycleScope.launch {
			// Debounce: a burst of keystrokes cancels each pending job during this delay, so only
			// the last one encodes.
			delay(100)
			val rendered = withContext(Dispatchers.IO) {
				val enc = encode()
				// Scaled for a 512 px preview whatever sizePx is, keeping preview renders cheap.
				val scale = QrPosterRenderer.computeScale(enc, 512)
				val bmp = QrPosterRenderer.renderQrBitmap(enc, scale, PromoteProfile.toArgb(d),
					PromoteProfile.toArgb(l), if (lg) ic else null)
				enc to bmp
			}
			val (enc, bmp) = rendered
			// No filtering, so the modules stay sharp when scaled up
			preview.setImageDrawable(BitmapDrawable(resources, bmp).apply { isFilterBitmap = false })

			// The scale for the chosen export size, used only for the dimensions shown in the info
			// text.
			val scale = QrPosterRenderer.computeScale(enc, sz)
			// When isReadable rejects the dark/light pair, a warning is added and the text turns
			// to the warning colour.
			val ok = QrPosterRenderer.isReadable(d, l)
			info.text = getString(R.string.qr_info, enc.version, enc.errorCorrection.name,
				enc.modules, QrPosterRenderer.qrPixelSize(enc, scale), scale)
				.let { base ->
					if (ok) base else base + "\n" + getString(R.string.qr_unreadable_warning)
				}
			info.setTextColor(if (ok) Tokens.onSurfaceVariant(this@QrShareActivity)
			else Tokens.warning(this@QrShareActivity))
		}
	}

	/**
	 * With headline "Fast notes", the result is the template line, then "Fast notes", then the
	 * URL, joined by newlines; a blank headline drops the middle line.
	 */
	private fun defaultShareText(): String {
		// Use the listing headline when it is present
		val headline = store.getListing(pkg)?.headline?.takeIf { it.isNotBlank() }
		val nameShort = profile.appName
		return getString(R.string.share_text_template, nameShort) +
			(if (headline == null) "" else "\n$headline") +
			"\n${getUrl()}"
	}

	/**
	 * The logo path asks for level H and passes boostEcl = false; without a logo it asks for M.
	 */
	private fun encode(): QrCodeEncoder.Result =
		// Higher error correction when the logo covers part of the code
		if (logo) QrCodeEncoder.encode(getUrl(), QrCodeEncoder.ErrorCorrection.H, boostEcl = false)
		else QrCodeEncoder.encode(getUrl(), QrCodeEncoder.ErrorCorrection.M)

	// ---------- Export ----------

	private fun exportQr() {
		val d = dark
		val l = light
		val lg = logo
		val sz = sizePx
		// The settings are copied first, so a change made while exporting does not mix into this
		// file.
		runExport(getString(R.string.exporting)) {
			val enc = encode()
			val scale = QrPosterRenderer.computeScale(enc, sz)
			val bmp = QrPosterRenderer.renderQrBitmap(enc, scale, PromoteProfile.toArgb(d),
				PromoteProfile.toArgb(l), if (lg) icon else null)
			// Bitmap width is read before recycle(), because the bitmap must not be used after
			// that call.
			val png = PngEncoder.encode(bmp.width, bmp.height, BackgroundType.pixelsOf(bmp))
			val px = bmp.width
			bmp.recycle()
			// Both formats are also kept in the package folder, but only the PNG is listed for
			// sharing.
			val pngFile = store.getPackageFile(pkg, "qr.png").apply { writeBytes(png) }
			// The SVG is built from the hex strings directly, not from the bitmap, so it stays
			// resolution-independent.
			val svg = QrPosterRenderer.toSvg(enc, d, l)
			val svgFile = store.getPackageFile(pkg, "qr.svg").apply { writeText(svg) }
			ExportOutcome(
				listOf(
					ExportHelper.exportBytes(this, png, ExportHelper.Format.PNG, folder, "${profile.appName} QR ${px}px"),
					ExportHelper.exportFile(this, svgFile, ExportHelper.Format.SVG, folder, "${profile.appName} QR")
				),
				listOf(pngFile),
				"image/png",
				listOf(getString(R.string.qr_exported, px, scale))
			)
		}
	}

	private fun exportCard() {
		val d = dark
		val l = light
		val lg = logo
		// Read outside the background block; orEmpty() gives the poster an empty headline when no
		// listing exists.
		val headline = store.getListing(pkg)?.headline.orEmpty()
		runExport(getString(R.string.exporting)) {
			val enc = encode()
			val bmp = QrPosterRenderer.renderPoster(
				profile, icon, enc, getUrl(), headline, getString(R.string.qr_card_caption),
				PromoteProfile.toArgb(d), PromoteProfile.toArgb(l), if (lg) icon else null
			)
			val png = PngEncoder.encode(bmp.width, bmp.height, BackgroundType.pixelsOf(bmp))
			bmp.recycle()
			// Saved as qr_card.png in the package folder, apart from the qr.png and qr.svg written
			// by exportQr.
			val file = File(store.getPackageDir(pkg), "qr_card.png").apply { writeBytes(png) }
			ExportOutcome(
				listOf(ExportHelper.exportBytes(this, png, ExportHelper.Format.PNG, folder, "${profile.appName} printable card")),
				listOf(file),
				"image/png",
				listOf(getString(R.string.qr_card_exported))
			)
		}
	}

	// ---------- Helpers & Persistence ----------

	private fun getUrl() = DeviceSpec.buildUrl(pkg, source, medium, campaign)

	/**
	 * afterTextChanged stores the trimmed text, so leading or trailing spaces never reach the URL
	 * or the saved state.
	 */
	private fun utmField(value: String, hint: String, set: (String) -> Unit): EditText {
		val f = PromoUi.field(this, hint).apply { setText(value) }
		f.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable?) {
				set(s?.toString()?.trim() ?: "")
				changed()
			}
		})
		utmFields.add(f to set)
		return f
	}

	/**
	 * A chip tap changes source without touching the field; this copies the value back into the
	 * first field.
	 */
	private fun rebuildUtm() {
		val src = utmFields.getOrNull(0)?.first
		// The inequality check avoids a setText, and its extra changed() call, when the field
		// already matches.
		if (src != null && src.text.toString() != source) src.setText(source)
		// A setText above already ran changed() through the watcher; this call cancels that render
		// and restarts the debounce.
		changed()
	}

	private fun restore() {
		runCatching {
			// A missing entry returns from restore() at once; malformed JSON is swallowed, keeping
			// whatever fields were already set.
			val j = JsonParser.parseString(store.getTool(pkg, TOOL) ?: return).asJsonObject
			source = j.get("source")?.asString ?: ""
			medium = j.get("medium")?.asString ?: ""
			campaign = j.get("campaign")?.asString ?: ""
			dark = j.get("dark")?.asString ?: dark
			light = j.get("light")?.asString ?: light
			// Missing keys fall back to the same defaults the fields start with.
			logo = j.get("logo")?.asBoolean ?: true
			sizePx = j.get("size")?.asInt ?: 1024
		}
	}

	private fun save() {
		// Called on every change, so the stored JSON always matches the latest settings, including
		// partly typed UTM values.
		store.saveTool(pkg, TOOL, JsonObject().apply {
			addProperty("source", source)
			addProperty("medium", medium)
			addProperty("campaign", campaign)
			addProperty("dark", dark)
			addProperty("light", light)
			addProperty("logo", logo)
			addProperty("size", sizePx)
		}.toString())
	}

	companion object {
		/**
		 * Key under which this screen's settings are stored for each package.
		 */
		const val TOOL = "qr"
	}
}
