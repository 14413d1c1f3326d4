/*
 * Builds a promo video and a 1280×720 thumbnail from the package's screenshots, and shows a
 * looping animated preview of the current settings. The settings fields are restored from the
 * store before the UI is built. Each control writes one field, then calls changed(), which saves,
 * refreshes the duration text and restarts the preview. loadScenes runs on every resume and
 * reloads the screenshot files, captions and preview bitmaps. Both exports copy the settings into
 * locals on the main thread, build their own SlideshowRenderer inside runExport and release it
 * when done.
 */
package com.dorletec.generator.ui.promote

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle
import app.core.BitmapLoader
import app.core.ExportHelper
import app.core.MusicTrack
import app.core.MusicTrack.MusicStyle
import app.core.SlideshowRenderer
import app.core.SlideshowRenderer.Transition
import app.core.VideoEncoder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds a promo video (plus a 1280×720 YouTube thumbnail) from the app's
 * screenshots, with a live animated preview of the current settings.
 */
class PromoVideoActivity : PromoteBaseActivity() {

    /**
     * Not private, and assigned only in onReady, so onIconLoaded and onResume check isInitialized
     * before using it.
     */
    lateinit var preview: ImageView
    /**
     * At most one preview loop runs at a time: startPreview cancels this job before launching the
     * next one, and onPause and exportVideo cancel it too.
     */
    private var previewJob: Job? = null
    private lateinit var playButton: ImageView
    private lateinit var durationLine: TextView
    private lateinit var urlLine: TextView

    /**
     * Every field from here to customAudio is written by save() and read back by restore();
     * playing is not persisted.
     */
    private var preset = Preset.PLAY
    /**
     * Milliseconds each screenshot stays on screen; the slider maps its value as 1500 + value *
     * 100, so a value of 15 gives 3000.
     */
    private var perScreenMs = 3000
    private var intro = true
    private var outro = true
    private var bg = BackgroundKind.BRAND_MESH
    private var frame = FrameStyle.MIDNIGHT
    private var transition = Transition.FADE
    private var music = MusicStyle.UPBEAT
    /**
     * String form of the picked audio URI; blank means no custom track, and restore() then falls
     * back from CUSTOM to UPBEAT.
     */
    private var customAudio = ""
    /**
     * When false, the preview loop draws one still frame and stops instead of animating.
     */
    private var playing = true

    /**
     * Indexed like screens, so the caption lookup in scenes() can pair each bitmap with its file
     * name.
     */
    private var previewShots: List<Bitmap?> = emptyList()
    /**
     * Caption text keyed by screenshot file name; a missing name gives an empty caption.
     */
    private var captions: Map<String, String> = emptyMap()
    private var screens: List<File> = emptyList()

    /**
     * restore() runs before any control is created, so each chip row, slider and switch starts
     * from the saved values.
     */
    override fun onReady(savedInstanceState: Bundle?) {
        restore()
        with(PromoUi) {
            val root = root(this@PromoVideoActivity)
            root.addView(topBar(this@PromoVideoActivity, getString(R.string.promote_title_video), profile.appName))
            val (scroll, content) = page(this@PromoVideoActivity)
            root.addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))

            // Export bar pinned at the bottom.
            val bar = LinearLayout(this@PromoVideoActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(Space.lg, Space.sm, Space.lg, Space.md)
                setBackgroundColor(Tokens.surface(context))
            }
            bar.addView(button(bar.context, getString(R.string.promote_video_export), PromoUi.Btn.PRIMARY, R.drawable.ic_export) { exportVideo() },
                lpWeight(marginEnd = Space.sm))
            bar.addView(button(bar.context, getString(R.string.promote_video_export_thumb), PromoUi.Btn.OUTLINE) { exportThumbnail() },
                lpWeight())
            root.addView(bar)
            setContentView(root)

            // Preview.
            preview = ImageView(this@PromoVideoActivity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = getString(R.string.promote_video_preview)
            }
            // The icon starts as pause because playing starts true and is never restored from
            // storage.
            playButton = iconButton(this@PromoVideoActivity, R.drawable.ic_pause, getString(R.string.promote_video_pause), -1) { togglePlay() }.apply {
                background = shape(withAlpha(Color.BLACK, 140), dp(24).toFloat())
            }
            val previewArea = FrameLayout(this@PromoVideoActivity).apply {
                background = shape(Tokens.surface(context), Radius.md, Tokens.outline(context))
                addView(preview, FrameLayout.LayoutParams(MATCH, dp(220)))
                addView(playButton, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END or Gravity.BOTTOM)
                    .apply { setMargins(0, 0, Space.sm, Space.sm) })
            }
            content.addView(previewArea, lpMatch())
            durationLine = text(this@PromoVideoActivity, "", AppType.Role.Caption, Tokens.onSurfaceVariant(this@PromoVideoActivity)).apply {
                setPadding(Space.xs, Space.sm, 0, 0)
            }
            content.addView(durationLine)

            content.addView(section(this@PromoVideoActivity, getString(R.string.promote_video_format)))
            content.addView(chips(this@PromoVideoActivity,
                Preset.values().map { it.key to presetLabel(it) }, preset.key) {
                // Clamping runs before changed(), so the saved value, the duration line and the
                // preview all see the shortened per-screen time.
                preset = Preset.of(it); clampDuration(); changed()
            }.first)

            // Content.
            content.addView(section(this@PromoVideoActivity, getString(R.string.promote_video_content),
                getString(R.string.promote_video_content_hint)))
            content.addView(button(this@PromoVideoActivity, getString(R.string.promote_video_edit_shots), PromoUi.Btn.TONAL,
                R.drawable.ic_preview) {
                startActivity(intent(this@PromoVideoActivity, ScreenshotStudioActivity::class.java, pkg))
            }, lpMatch())
            content.addView(slider(this@PromoVideoActivity, getString(R.string.promote_video_per_screen),
                35, (perScreenMs - 1500) / 100) {
                perScreenMs = 1500 + it * 100; clampDuration(); changed()
            })
            content.addView(switchRow(this@PromoVideoActivity, getString(R.string.promote_video_intro),
                null, intro) { intro = it; changed() })
            content.addView(switchRow(this@PromoVideoActivity, getString(R.string.promote_video_outro),
                getString(R.string.promote_video_outro_hint), outro) { outro = it; changed() })

            // Look.
            content.addView(section(this@PromoVideoActivity, getString(R.string.promote_sec_style)))
            content.addView(label(this@PromoVideoActivity, getString(R.string.promote_bg)))
            content.addView(chips(this@PromoVideoActivity,
                BackgroundKind.values().filter { it != BackgroundKind.IMAGE }.map { it.key to bgLabel(it) }, bg.key) {
                bg = BackgroundKind.fromKey(it); changed()
            }.first)
            content.addView(label(this@PromoVideoActivity, getString(R.string.promote_frame)))
            content.addView(chips(this@PromoVideoActivity,
                FrameStyle.values().map { it.key to frameLabel(it) }, frame.key) {
                frame = FrameStyle.fromKey(it); changed()
            }.first)
            content.addView(label(this@PromoVideoActivity, getString(R.string.promote_video_transition)))
            content.addView(chips(this@PromoVideoActivity,
                Transition.values().map { it.key to transitionLabel(it) }, transition.key) {
                transition = Transition.of(it); changed()
            }.first)
            content.addView(label(this@PromoVideoActivity, getString(R.string.promote_video_music)))
            content.addView(chips(this@PromoVideoActivity,
                MusicStyle.values().map { it.key to musicLabel(it) }, music.key) {
                val m = MusicStyle.of(it)
                // Choosing CUSTOM only opens the picker; music becomes CUSTOM once a file is
                // picked. Only save() runs because the preview renderer takes no music argument.
                if (m == MusicStyle.CUSTOM) pickAudio() else { music = m; save() }
            }.first)

            // YouTube playbook.
            content.addView(section(this@PromoVideoActivity, getString(R.string.promote_video_playbook), getString(R.string.promote_video_playbook_hint)))
            val guide = card(this@PromoVideoActivity)
            listOf(R.string.promote_video_ytstep1, R.string.promote_video_ytstep2,
                R.string.promote_video_ytstep3, R.string.promote_video_ytstep4).forEachIndexed { i, res ->
                guide.addView(text(guide.context, "${i + 1}. ${getString(res)}", AppType.Role.Body, Tokens.onSurface(guide.context)).apply {
                    setPadding(0, if (i == 0) 0 else Space.sm, 0, 0)
                    setLineSpacing(0f, 1.15f)
                })
            }
            guide.addView(button(guide.context, getString(R.string.promote_video_open_studio), PromoUi.Btn.OUTLINE,
                R.drawable.ic_open) {
                // runCatching keeps the screen alive if no activity can handle the view intent.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.youtube.com"))) }
            }, lpMatch(top = Space.md))
            urlLine = text(guide.context, "", AppType.Role.Caption, Tokens.onSurfaceVariant(guide.context)).apply {
                setPadding(0, Space.sm, 0, 0)
            }
            guide.addView(urlLine)
            guide.addView(button(guide.context, getString(R.string.promote_video_set_url), PromoUi.Btn.TONAL) {
                // The callback refreshes the URL caption after the dialog stores a new address.
                videoUrlDialog(this@PromoVideoActivity, store, pkg) { updateUrlLine() }
            }, lpMatch(top = Space.sm))
            content.addView(guide, lpMatch())
        }
        // Runs after the whole tree is built, because urlLine only exists once the guide card has
        // been assembled.
        updateUrlLine()
    }

    /**
     * The renderer draws the icon, so the preview restarts once the icon arrives, but only if
     * onReady has already created the views.
     */
    override fun onIconLoaded() { if (::preview.isInitialized) startPreview() }

    // ---------- selection ----------

    private fun bgLabel(k: BackgroundKind) = getString(when (k) {
        BackgroundKind.BRAND_MESH -> R.string.promote_bg_mesh
        BackgroundKind.BRAND_GRADIENT -> R.string.promote_bg_gradient
        BackgroundKind.BRAND_SOLID -> R.string.promote_bg_solid
        BackgroundKind.MIDNIGHT -> R.string.promote_bg_midnight
        BackgroundKind.LIGHT -> R.string.promote_bg_light
        BackgroundKind.SUNSET -> R.string.promote_bg_sunset
        BackgroundKind.OCEAN -> R.string.promote_bg_ocean
        BackgroundKind.MINT -> R.string.promote_bg_mint
        BackgroundKind.IMAGE -> R.string.promote_bg_image
    })

    private fun frameLabel(f: FrameStyle) = getString(when (f) {
        FrameStyle.MIDNIGHT -> R.string.promote_frame_midnight
        FrameStyle.SILVER -> R.string.promote_frame_silver
        FrameStyle.CLAY -> R.string.promote_frame_clay
        FrameStyle.FRAMELESS -> R.string.promote_frame_frameless
    })

    private fun transitionLabel(t: Transition) = getString(when (t) {
        Transition.FADE -> R.string.promote_video_fade
        Transition.SLIDE -> R.string.promote_video_slide
        Transition.ZOOM -> R.string.promote_video_zoom
    })

    private fun musicLabel(m: MusicStyle) = getString(when (m) {
        MusicStyle.NONE -> R.string.promote_feature_off
        MusicStyle.UPBEAT -> R.string.promote_video_music_upbeat
        MusicStyle.CHILL -> R.string.promote_video_music_chill
        MusicStyle.CORPORATE -> R.string.promote_video_music_corporate
        MusicStyle.INSPIRING -> R.string.promote_video_music_inspiring
        MusicStyle.EPIC -> R.string.promote_video_music_epic
        MusicStyle.LOFI -> R.string.promote_video_music_lofi
        MusicStyle.RETRO -> R.string.promote_video_music_retro
        MusicStyle.CUSTOM -> R.string.promote_video_music_custom
    })

    private fun presetLabel(p: Preset) = getString(when (p) {
        Preset.PLAY -> R.string.promote_video_preset_play
        Preset.VERTICAL -> R.string.promote_video_preset_vertical
        Preset.SQUARE -> R.string.promote_video_preset_square
    })

    /** Output format: size in pixels and the longest allowed video length. */
    enum class Preset(val key: String, val w: Int, val h: Int, val maxMs: Int) {
        PLAY("play", 1920, 1080, 30_000),
        VERTICAL("vertical", 1080, 1920, 60_000),
        SQUARE("square", 1080, 1080, 60_000);
        companion object { fun of(k: String?) = values().firstOrNull { it.key == k } ?: PLAY }
    }

    /**
     * Reloads everything the preview depends on. Then clampDuration, updateDuration and
     * startPreview run in that order, so the clamped time is both displayed and rendered.
     */
    private fun loadScenes() {
        lifecycleScope.launch {
            screens = store.listSourceFiles(pkg)
            captions = runCatching {
                // Reads the captions object from the "screens" tool JSON. A missing entry parses
                // as "{}", has no captions member and gives null. Any parse or type error is
                // caught by runCatching; both cases end as an empty map.
                val m = JsonParser.parseString(store.getTool(pkg, "screens") ?: "{}").asJsonObject.getAsJsonObject("captions")
                m?.entrySet()?.associate { it.key to it.value.asString }
            }.getOrNull() ?: emptyMap()
            // Files that fail to load keep a null slot, so positions stay aligned with screens.
            previewShots = withContext(Dispatchers.IO) { screens.map { BitmapLoader.loadFromFile(it, 700) } }
            clampDuration()
            updateDuration()
            startPreview()
        }
    }

    /**
     * Only PLAY is clamped. With intro and outro on, the budget is 30000 - 2000 - 2500 = 25500.
     * With 10 screens the fit is 2550, so 3000 drops to 2550 - 50 = 2500, a multiple of 100. With
     * 20 screens the fit is coerced up to 1500, and the total of 34500 still exceeds the cap,
     * which updateDuration flags and exportVideo refuses.
     */
    private fun clampDuration() {
        // Keep the video inside the preset's length budget by shrinking the
        // per-screen time if needed.
        val p = preset
        if (p == Preset.PLAY && screens.isNotEmpty()) {
            val budget = p.maxMs - (if (intro) INTRO_MS else 0) - (if (outro) OUTRO_MS else 0)
            val fit = (budget / screens.size).coerceAtLeast(1500)
            if (perScreenMs > fit) perScreenMs = fit - (fit % 100)
        }
    }

    // ---------- scenes + rendering ----------

    private fun tagline(): String {
        // Uses the listing headline when it has text; otherwise falls back to the profile's short
        // description.
        val l = store.getListing(pkg)?.headline
        return if (!l.isNullOrBlank()) l else profile.shortDescription
    }

    /** Scene plan for [shots] at the current settings. */
    internal fun scenes(shots: List<Bitmap?>, tagline: String): List<SlideshowRenderer.Scene> = buildList {
        if (intro) add(SlideshowRenderer.Scene(SlideshowRenderer.SceneKind.INTRO,
            null, tagline, INTRO_MS))
        shots.forEachIndexed { i, b ->
            add(SlideshowRenderer.Scene(SlideshowRenderer.SceneKind.SHOT, b,
                captions[screens.getOrNull(i)?.name] ?: "", perScreenMs))
        }
        // The outro is forced when the list would otherwise be empty (intro off, no shots), so the
        // renderer always gets at least one scene.
        if (outro || isEmpty()) add(SlideshowRenderer.Scene(SlideshowRenderer.SceneKind.OUTRO,
            null, "", OUTRO_MS))
    }

    // ---------- preview ----------

    private fun startPreview() {
        previewJob?.cancel()
        // These values are captured on the main thread, so the background renderer works from one
        // consistent snapshot even if a control changes mid-render.
        val shots = previewShots
        val w = 640
        // Height follows the preset's aspect ratio at a width of 640: PLAY gives 640 * 1080 / 1920
        // = 360, VERTICAL gives 1137 and SQUARE gives 640.
        val h = (preset.h * w.toFloat() / preset.w).toInt()
        val scenes = scenes(shots, tagline())
        val profile = profile
        val icon = icon
        val bgKind = bg
        val frameStyle = frame
        val tr = transition
        val outroText = getString(R.string.promote_video_outro_hint)
        previewJob = lifecycleScope.launch {
            // Renderer setup runs off the main thread. A renderer built after the job was
            // cancelled is released here; otherwise the finally block below releases it.
            var built: SlideshowRenderer? = null
            val renderer = try {
                withContext(Dispatchers.Default) {
                    SlideshowRenderer(w, h, profile, icon, scenes, bgKind, frameStyle, tr, null, outroText).also { built = it }
                }
            } catch (e: CancellationException) {
                withContext(NonCancellable + Dispatchers.Default) { built?.release() }; throw e
            }
            // Two buffers alternate, so the frame being drawn is never the bitmap the ImageView is
            // currently showing.
            val bitmaps = arrayOf(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
            try {
                var which = 0
                // Wall clock, so a frame that renders slowly makes the preview
                // skip ahead instead of playing back in slow motion.
                val t0 = System.currentTimeMillis()
                // Double-buffered; when paused a single still frame is drawn.
                do {
                    // Elapsed time wraps around the total duration, and coerceAtLeast(1) avoids a
                    // modulo by zero. For a 13500 ms plan, 20000 ms elapsed gives frame 6500. When
                    // paused, the frame at one third of the duration is used.
                    val atMs = if (playing)
                        ((System.currentTimeMillis() - t0) % renderer.durationMs().coerceAtLeast(1)).toInt()
                    else renderer.durationMs() / 3
                    // Drawing runs on Default, and setImageBitmap runs back on lifecycleScope's
                    // main dispatcher.
                    withContext(Dispatchers.Default) { renderer.draw(Canvas(bitmaps[which]), atMs) }
                    preview.setImageBitmap(bitmaps[which])
                    which = 1 - which
                    // A 40 ms wait caps playback at about 25 frames per second. When paused, the
                    // loop condition is false, so the loop ends after one still frame.
                    delay(if (playing) 40 else 250)
                } while (isActive && playing)
            } finally { withContext(NonCancellable + Dispatchers.Default) { renderer.release() } }
        }
    }

    /**
     * Shows total seconds, screen count and output size, and adds the over-limit warning in the
     * warning colour when the total exceeds the preset cap.
     */
    private fun updateDuration() {
        val total = totalMs()
        val over = total > preset.maxMs
        durationLine.text = getString(R.string.promote_video_duration,
            total / 1000f, screens.size, preset.w, preset.h) +
            if (over) "\n" + getString(R.string.promote_video_over_limit, preset.maxMs / 1000) else ""
        durationLine.setTextColor(if (over) Tokens.warning(this) else Tokens.onSurfaceVariant(this))
    }

    /**
     * Shows the checklist's website URL, or a "no URL" message when it is blank.
     */
    private fun updateUrlLine() {
        val url = store.getChecklist(pkg).websiteUrl
        urlLine.text = if (url.isBlank()) getString(R.string.promote_video_no_url)
        else getString(R.string.promote_video_playbook_url, url)
    }

    /**
     * Same arithmetic as the scene plan: with intro and outro on, 4 screens at 3000 give 2000 +
     * 2500 + 12000 = 16500. This value gates exportVideo.
     */
    private fun totalMs(nScreens: Int = screens.size) = (if (intro) INTRO_MS else 0) + (if (outro) OUTRO_MS else 0) +
        nScreens * perScreenMs

    /**
     * The preview restarts so the loop picks up the new playing state; resuming restarts the clock
     * at zero.
     */
    private fun togglePlay() {
        playing = !playing
        playButton.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        playButton.contentDescription = getString(if (playing) R.string.promote_video_pause else R.string.play)
        startPreview()
    }

    /**
     * Shared handler for every setting that changes the preview or the length.
     */
    private fun changed() { save(); updateDuration(); startPreview() }

    /**
     * Uses the current screens list but loads only the first file, at size 1400. With no
     * screenshots, the scene plan holds just the intro.
     */
    private fun exportThumbnail() {
        val shots = screens
        val tagline = tagline()
        val profile = profile
        val icon = icon
        val bgKind = bg
        val frameStyle = frame
        val tr = transition
        val outroText = getString(R.string.promote_video_outro_hint)
        runExport(getString(R.string.promote_video_exporting_thumb)) {
            // 1280×720 YouTube thumbnail: the first frame of the intro scene.
            val shot = shots.take(1).map { BitmapLoader.loadFromFile(it, 1400) }
            val scenes = buildList {
                add(SlideshowRenderer.Scene(SlideshowRenderer.SceneKind.INTRO, null, tagline, INTRO_MS))
                shot.firstOrNull()?.let { add(SlideshowRenderer.Scene(SlideshowRenderer.SceneKind.SHOT, it, "", perScreenMs)) }
            }
            val renderer = SlideshowRenderer(1280, 720, profile, icon, scenes, bgKind, frameStyle, tr, null, outroText)
            // Frame 0 falls inside the intro scene, since the intro is always added first.
            val bmp = renderer.renderFrame(0)
            // The renderer and the loaded bitmap are freed before compression; only bmp is still
            // needed.
            renderer.release(); shot.forEach { it?.recycle() }
            // Encoded as JPEG at quality 92. The same bytes go to the package copy and to the
            // exported file.
            val bytes = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
            bmp.recycle()
            // A fixed name, so each thumbnail export overwrites the previous package copy.
            val copy = store.getPackageFile(pkg, "youtube_thumbnail.jpg")
            copy.writeBytes(bytes)
            ExportOutcome(listOf(ExportHelper.exportBytes(this, bytes, ExportHelper.Format.JPEG, folder,
                "${profile.appName} YouTube thumbnail 1280x720")), listOf(copy), "image/jpeg",
                listOf(getString(R.string.promote_video_exported_thumb, kb(bytes.size.toLong()))))
        }
    }

    // ---------- export ----------

    companion object {
        const val INTRO_MS = 2000
        const val OUTRO_MS = 2500
        const val TOOL = "video"
    }

    /**
     * Refuses to start with no screenshots or when the planned length exceeds the preset cap. It
     * stops the preview first and snapshots every setting before the background work begins.
     */
    private fun exportVideo() {
        val shots = screens
        if (shots.isEmpty()) {
            toast(getString(R.string.promote_video_need_shots), true); return
        }
        if (totalMs() > preset.maxMs) {
            toast(getString(R.string.promote_video_over_limit, preset.maxMs / 1000), true); return
        }
        previewJob?.cancel()
        val preset = preset
        val music = music
        val customAudio = customAudio
        val tagline = tagline()
        val profile = profile
        val icon = icon
        val bgKind = bg
        val frameStyle = frame
        val tr = transition
        val outroText = getString(R.string.promote_video_outro_hint)
        runExport(getString(R.string.promote_video_exporting)) { progress ->
            val job = coroutineContext[Job]
            // Full-size decodes are made here, separate from the preview bitmaps, and recycled in
            // the finally block below.
            val shotsBmp = shots.map { BitmapLoader.loadFromFile(it, 1400) }
            val renderer = SlideshowRenderer(preset.w, preset.h, profile, icon,
                scenes(shotsBmp, tagline), bgKind, frameStyle, tr, null, outroText)
            // Encoding goes to a uniquely named cache file and is copied to package storage only
            // after render returns without throwing.
            val tmp = File(cacheDir, "promo_${System.currentTimeMillis()}.mp4")
            try {
                val totalMs = renderer.durationMs()
                // Total length in samples at 44.1 kHz.
                val musicTotal = totalMs.toLong() * 44100 / 1000
                // Decoding only runs when CUSTOM is selected and a URI was saved. A progress value
                // of -1 is reported while it runs.
                val audio = if (music == MusicStyle.CUSTOM && customAudio.isNotBlank()) {
                    progress(getString(R.string.promote_video_audio_decoding), -1)
                    MusicTrack.decode(this@PromoVideoActivity, Uri.parse(customAudio), totalMs,
                        cancelled = { job != null && !job.isActive })
                } else null
                VideoEncoder(preset.w, preset.h).render(tmp, totalMs,
                    render = { canvas, ms -> renderer.draw(canvas, ms) },
                    generateAudio = when {
                        // Audio source by priority: decoded custom samples, then a generated style
                        // track, then null for a silent video when music is NONE.
                        audio != null -> { sampleStart, count, out ->
                            // Stereo: two interleaved samples per frame.
                            val arr = audio
                            for (i in 0 until count * 2) {
                                // Frames map to interleaved indices: sampleStart 1000 with count
                                // 512 reads indices 2000 to 3023. Indices past the decoded array
                                // are written as 0, so a short track ends in silence.
                                val idx = (sampleStart * 2 + i).toInt()
                                out[i] = if (idx in arr.indices) arr[idx] else 0
                            }
                        }
                        music != MusicStyle.NONE -> { sampleStart, count, out ->
                            MusicTrack.render(music, sampleStart, count, musicTotal, out)
                        }
                        else -> null
                    },
                    isCancelled = { job != null && !job.isActive }) { p -> progress(getString(R.string.promote_video_encoding_percent, p), (p * 0.95).toInt()) }
            } catch (e: Throwable) { tmp.delete(); throw e
            } finally { renderer.release(); shotsBmp.forEach { it?.recycle() } }
            progress(getString(R.string.promote_video_finishing), 97)
            val copy = store.getPackageFile(pkg, "promo_${preset.key}.mp4")
            // One file per preset key, so re-exporting a format replaces the earlier video for
            // that format; the temp file is removed after copying.
            tmp.copyTo(copy, overwrite = true); tmp.delete()
            ExportOutcome(listOf(ExportHelper.exportFile(this@PromoVideoActivity, copy, ExportHelper.Format.MP4,
                folder, "${profile.appName} promo ${preset.w}x${preset.h}")), listOf(copy), "video/mp4",
                listOf(getString(R.string.promote_video_exported)))
        }
    }

    /**
     * A persistable read grant lets the saved URI still be opened in later sessions. runCatching
     * covers providers that do not offer persistable grants.
     */
    private fun pickAudio() {
        pickFile(arrayOf("audio/*")) { uri ->
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            customAudio = uri.toString(); music = MusicStyle.CUSTOM; save()
            toast(getString(R.string.promote_video_audio_saved))
        }
    }

    // ---------- persistence ----------

    private fun save() {
        store.saveTool(pkg, TOOL, JsonObject().apply {
            addProperty("preset", preset.key); addProperty("perScreen", perScreenMs)
            addProperty("intro", intro); addProperty("outro", outro)
            addProperty("bg", bg.key); addProperty("frame", frame.key)
            addProperty("transition", transition.key); addProperty("music", music.key)
            addProperty("audio", customAudio)
        }.toString())
    }

    private fun restore() {
        runCatching {
            // A missing entry returns from restore() with all fields left at their defaults.
            // restoreString yields null for non-primitive values, and each of() or fromKey() call
            // then falls back.
            val o = JsonParser.parseString(store.getTool(pkg, TOOL) ?: return).asJsonObject
            fun JsonObject.restoreString(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
            preset = Preset.of(o.restoreString( "preset"))
            // A stored value that can't be read as an Int throws, and runCatching ends the restore
            // there, leaving later fields at their defaults. The value is not clamped here;
            // loadScenes clamps it.
            perScreenMs = o["perScreen"]?.asInt ?: 3000
            intro = o["intro"]?.asBoolean ?: true
            outro = o["outro"]?.asBoolean ?: true
            bg = BackgroundKind.fromKey(o.restoreString( "bg")).let { if (it == BackgroundKind.IMAGE) BackgroundKind.BRAND_MESH else it }
            frame = FrameStyle.fromKey(o.restoreString( "frame"))
            transition = Transition.of(o.restoreString( "transition"))
            music = MusicStyle.of(o.restoreString( "music"))
            customAudio = o.restoreString( "audio") ?: ""
            // CUSTOM without a stored URI would have nothing to decode, so it falls back to
            // UPBEAT.
            if (music == MusicStyle.CUSTOM && customAudio.isBlank()) music = MusicStyle.UPBEAT
        }
    }

    /**
     * Runs on every resume, so screenshots and captions edited in ScreenshotStudioActivity appear
     * when the user returns; it is skipped until the views exist.
     */
    override fun onResume() { super.onResume(); if (::preview.isInitialized) loadScenes() }
    /**
     * Cancelling the loop triggers its finally block, which frees the preview renderer while the
     * screen is hidden.
     */
    override fun onPause() { previewJob?.cancel(); super.onPause() }
}
