/*
 * Renders the promo video one frame at a time. draw finds the scene that covers a time in ms and
 * paints it through the BackgroundType helpers. In the last TRANSITION_MS of a scene, it also
 * paints the next scene's first frame onto an offscreen layer and lays that over the current
 * frame. renderFrame wraps draw so that each frame goes into a new bitmap. The layer is created
 * with the renderer and kept until release. After release, frames still draw, but without the
 * blend into the next scene.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle

/**
 * Draws a promo video's frames: scenes (intro with the icon, name and tagline; one per screenshot
 * in a phone with its caption; outro with the icon and [outroText]) played one after another, each
 * blending into the next with the chosen [transition] over its last [TRANSITION_MS].
 */
class SlideshowRenderer(
    private val width: Int,
    private val height: Int,
    private val profile: PromoteProfile,
    private val icon: Bitmap?,
    private val scenes: List<Scene>,
    private val background: BackgroundKind,
    private val frame: FrameStyle,
    private val transition: Transition,
    private val bgImage: Bitmap?,
    private val outroText: String,
) {
    enum class SceneKind { INTRO, SHOT, OUTRO }

    data class Scene(val kind: SceneKind, val bitmap: Bitmap?, val text: String, val durationMs: Int)

    enum class Transition(val key: String) {
        FADE("fade"), SLIDE("slide"), ZOOM("zoom");

        companion object {
            /** An unknown key gives [FADE]. */
            fun of(key: String?): Transition = values().firstOrNull { it.key == key } ?: FADE
        }
    }

    /**
     * A bitmap the size of the video that the incoming scene is drawn into during each transition.
     * It is reused for every frame and is null after release.
     */
    private var layer: Bitmap? = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun durationMs(): Int = scenes.sumOf { it.durationMs }

    /** The frame at [ms] (clamped to the video) drawn on [canvas], scaled to the canvas size. */
    fun draw(canvas: Canvas, ms: Int) {
        canvas.save()
        canvas.scale(canvas.width / width.toFloat(), canvas.height / height.toFloat())
        if (scenes.isEmpty()) { canvas.restore(); return }
        // The upper bound is durationMs minus 1, so the last millisecond still falls inside the
        // last scene. With no duration at all, every time maps to 0.
        val t = ms.coerceIn(0, (durationMs() - 1).coerceAtLeast(0))
        var start = 0
        var index = 0
        // Walks the scenes and adds up their durations until t falls inside one. With durations
        // 2000 and 3000 and t = 2500, this gives index 1, start 2000 and local 500. The loop stops
        // at the last index, so t never runs past the scenes.
        while (index < scenes.lastIndex && t >= start + scenes[index].durationMs) { start += scenes[index].durationMs; index++ }
        val scene = scenes[index]
        val local = t - start
        drawScene(canvas, scene, local)
        val next = scenes.getOrNull(index + 1)
        val left = scene.durationMs - local
        if (next != null && left < TRANSITION_MS) {
            // p goes from 0 to 1 over the transition. For a 3000 ms scene at local 2800, left is
            // 200, so p is 0.5.
            val p = 1f - left / TRANSITION_MS.toFloat()
            // With the layer released, the current scene is left as drawn and the canvas state is
            // restored before returning.
            val off = layer ?: return canvas.restore()
            off.eraseColor(0)
            // The next scene is drawn at local 0, its eased-in starting state, so the blend
            // matches the frame that scene begins with.
            drawScene(Canvas(off), next, 0)
            paint.alpha = 255
            when (transition) {
                Transition.FADE -> { paint.alpha = (p * 255).toInt(); canvas.drawBitmap(off, 0f, 0f, paint) }
                // The next scene slides in from the right edge and reaches x = 0 when p is 1.
                Transition.SLIDE -> canvas.drawBitmap(off, width * (1f - p), 0f, paint)
                Transition.ZOOM -> {
                    // The next scene grows from 60% to full size about the centre while it fades
                    // in.
                    val s = 0.6f + 0.4f * p
                    paint.alpha = (p * 255).toInt()
                    val dst = RectF(width * (1 - s) / 2, height * (1 - s) / 2, width * (1 + s) / 2, height * (1 + s) / 2)
                    canvas.drawBitmap(off, null, dst, paint)
                }
            }
            // The paint is shared by every frame, so its alpha is reset to opaque after the blend.
            paint.alpha = 255
        }
        canvas.restore()
    }

    /** One frame at [ms] as a new bitmap of the video's size. */
    fun renderFrame(ms: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it), ms) }

    fun release() {
        layer?.recycle()
        layer = null
    }

    private fun drawScene(c: Canvas, scene: Scene, local: Int) {
        val w = width.toFloat()
        val h = height.toFloat()
        BackgroundType.paintBackground(c, background, profile, w, h, bgImage)
        val ink = BackgroundType.textColorOn(background)
        // Everything eases in over the scene's first 600 ms.
        val inP = (local / 600f).coerceIn(0f, 1f)
        val unit = minOf(w, h)
        when (scene.kind) {
            SceneKind.INTRO, SceneKind.OUTRO -> {
                // The icon is 28% of the shorter side and grows from 85% to full size as inP goes
                // from 0 to 1.
                val side = unit * 0.28f * (0.85f + 0.15f * inP)
                val top = h * 0.5f - side * 0.95f
                BackgroundType.drawIcon(c, icon, RectF((w - side) / 2, top, (w + side) / 2, top + side), profile)
                BackgroundType.drawText(c, profile.appName, RectF(w * 0.08f, top + side * 1.08f, w * 0.92f, top + side * 1.48f),
                    unit * 0.08f, ink, 800)
                val line = if (scene.kind == SceneKind.OUTRO) outroText else scene.text
                BackgroundType.drawText(c, line, RectF(w * 0.1f, top + side * 1.5f, w * 0.9f, top + side * 1.9f),
                    unit * 0.045f, ink, 500, maxLines = 2)
            }
            SceneKind.SHOT -> {
                // A square video counts as portrait.
                val portrait = h >= w
                val dh = if (portrait) h * 0.72f else h * 0.86f
                // The phone is 2.05 times as tall as it is wide, the same ratio Template uses for
                // its device element.
                val dw = dh / 2.05f
                // The phone rises into place as the scene starts.
                val rise = (1f - inP) * h * 0.06f
                val rect = if (portrait) RectF((w - dw) / 2, h * 0.24f + rise, (w + dw) / 2, h * 0.24f + dh + rise)
                else RectF(w * 0.62f - dw / 2, (h - dh) / 2 + rise, w * 0.62f + dw / 2, (h + dh) / 2 + rise)
                BackgroundType.drawDevice(c, scene.bitmap, rect, frame)
                val textRect = if (portrait) RectF(w * 0.08f, h * 0.05f, w * 0.92f, h * 0.2f)
                else RectF(w * 0.06f, h * 0.3f, w * 0.62f - dw / 2 - w * 0.04f, h * 0.7f)
                BackgroundType.drawText(c, scene.text, textRect, unit * 0.07f, ink, 800,
                    if (portrait) android.text.Layout.Alignment.ALIGN_CENTER else android.text.Layout.Alignment.ALIGN_NORMAL, 3)
            }
        }
    }

    companion object {
        /**
         * The length of the blend in ms, taken from the end of each scene except the last one.
         */
        const val TRANSITION_MS = 400
    }
}
