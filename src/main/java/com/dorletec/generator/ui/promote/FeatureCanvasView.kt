package com.dorletec.generator.ui.promote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.core.PromoteProfile
import app.core.Template

/**
 * The feature-graphic editor's live canvas: draws the design at the view's width (1024:500), a
 * dashed safe-zone guide, and the selected element's outline. A tap selects the element under the
 * finger (nothing when none); dragging moves it, and lifting the finger after a move reports an edit.
 */
class FeatureCanvasView(context: Context) : View(context) {

    private var profile: PromoteProfile? = null
    private var design: Template.Design? = null
    private var icon: Bitmap? = null
    private var showSafeZone = true

    var onSelect: (() -> Unit)? = null
    var onRendered: ((List<Template.Element>) -> Unit)? = null
    var onEdited: (() -> Unit)? = null

    var screenshot: Bitmap? = null
        set(value) { field = value; markDirty() }
    var bgImage: Bitmap? = null
        set(value) { field = value; markDirty() }
    var selected: Template.ElementKind? = null
        set(value) { field = value; invalidate(); onSelect?.invoke() }

    private val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = 0xCCFFFFFF.toInt()
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFF22D3EE.toInt()
    }

    fun setProfile(p: PromoteProfile) { profile = p; markDirty() }

    fun setDesign(d: Template.Design) { design = d; markDirty() }

    fun setIcon(b: Bitmap?) { icon = b; markDirty() }

    fun setShowSafeZone(on: Boolean) { showSafeZone = on; invalidate() }

    /** Redraws and re-reports the elements, after any change to the design. */
    fun markDirty() {
        invalidate()
        design?.let { onRendered?.invoke(it.elements) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(w, w * Template.HEIGHT / Template.WIDTH)
    }

    override fun onDraw(canvas: Canvas) {
        val d = design ?: return
        val p = profile ?: return
        if (width == 0 || height == 0) return
        Template.Renderer.draw(canvas, d, p, icon, screenshot, bgImage)
        val w = width.toFloat()
        val h = height.toFloat()
        if (showSafeZone) canvas.drawRect(w * 0.08f, h * 0.08f, w * 0.92f, h * 0.92f, guide)
        selected?.let { k -> d.elementOf(k)?.takeIf { it.visible }?.let { canvas.drawRect(Template.boundsOf(it, w, h), outline) } }
    }

    private var lastX = 0f
    private var lastY = 0f
    private var moved = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val d = design ?: return false
        val w = width.toFloat().takeIf { it > 0 } ?: return false
        val h = height.toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x; lastY = event.y; moved = false
                // The topmost (last drawn) visible element under the finger.
                val hit = d.elements.lastOrNull { it.visible && Template.boundsOf(it, w, h).let { b: RectF -> b.contains(event.x, event.y) } }
                if (hit?.kind != selected) selected = hit?.kind
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val el = selected?.let { d.elementOf(it) } ?: return true
                el.x = (el.x + (event.x - lastX) / w).coerceIn(-0.2f, 1.2f)
                el.y = (el.y + (event.y - lastY) / h).coerceIn(-0.3f, 1.3f)
                lastX = event.x; lastY = event.y; moved = true
                markDirty()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (moved) onEdited?.invoke() else performClick()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()
}
