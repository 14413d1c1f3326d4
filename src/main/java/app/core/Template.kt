package app.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.text.Layout
import app.core.BackgroundType.BackgroundKind
import app.core.BackgroundType.FrameStyle
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Feature-graphic templates (Play's 1024×500 banner): a design is a background, an accent, a device
 * frame and four placeable elements (title, tagline, icon, device) positioned by their centre as
 * fractions of the canvas. The safe zone keeps the outer 8% of each side clear.
 */
object Template {
    const val WIDTH = 1024
    const val HEIGHT = 500
    private const val SAFE_X = 0.08f
    private const val SAFE_Y = 0.08f

    enum class ElementKind { TITLE, TAGLINE, ICON, DEVICE }

    /** [x]/[y]: the centre as fractions of the canvas; [scale]: the size (see [boundsOf]); [align] 0/1/2 = left/center/right. */
    data class Element(
        val kind: ElementKind,
        var x: Float,
        var y: Float,
        var scale: Float,
        var visible: Boolean = true,
        var align: Int = 0,
    )

    data class TemplateSpec(val id: String, val background: BackgroundKind, val elements: List<Element>)

    /** The look a design keeps when another template is previewed. */
    data class Style(val accent: String, val frame: FrameStyle, val imageUri: String)

    /** The words a design keeps when another template is previewed. */
    data class Content(val title: String, val subtitle: String)

    data class Design(
        val templateId: String,
        var title: String,
        var subtitle: String,
        var background: BackgroundKind,
        var accent: String = "",
        var frame: FrameStyle = FrameStyle.MIDNIGHT,
        var bgText: String = "",
        var imageUri: String = "",
        val elements: MutableList<Element> = mutableListOf(),
    ) {
        fun elementOf(kind: ElementKind): Element? = elements.firstOrNull { it.kind == kind }

        fun style(): Style = Style(accent, frame, imageUri)

        fun content(): Content = Content(title, subtitle)

        fun applyContent(content: Content) {
            title = content.title
            subtitle = content.subtitle
        }

        fun toJson(): String = JsonObject().apply {
            addProperty("templateId", templateId)
            addProperty("title", title)
            addProperty("subtitle", subtitle)
            addProperty("background", background.key)
            addProperty("accent", accent)
            addProperty("frame", frame.key)
            addProperty("bgText", bgText)
            addProperty("imageUri", imageUri)
            add("elements", JsonArray().apply {
                elements.forEach { e ->
                    add(JsonObject().apply {
                        addProperty("kind", e.kind.name); addProperty("x", e.x); addProperty("y", e.y)
                        addProperty("scale", e.scale); addProperty("visible", e.visible); addProperty("align", e.align)
                    })
                }
            })
        }.toString()

        companion object {
            /** Null for a missing or unreadable record. */
            fun fromJson(json: String?): Design? = runCatching {
                val o = JsonParser.parseString(json ?: return null).asJsonObject
                fun s(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                Design(
                    s("templateId"), s("title"), s("subtitle"), BackgroundKind.fromKey(s("background")),
                    s("accent"), FrameStyle.fromKey(s("frame")), s("bgText"), s("imageUri"),
                    o.getAsJsonArray("elements").map { it.asJsonObject }.map { e ->
                        Element(ElementKind.valueOf(e.get("kind").asString), e.get("x").asFloat, e.get("y").asFloat,
                            e.get("scale").asFloat, e.get("visible").asBoolean, e.get("align").asInt)
                    }.toMutableList(),
                )
            }.getOrNull()
        }
    }

    private val SPECS = listOf(
        TemplateSpec("spotlight", BackgroundKind.BRAND_MESH, listOf(
            Element(ElementKind.ICON, 0.17f, 0.36f, 0.3f),
            Element(ElementKind.TITLE, 0.47f, 0.36f, 0.3f),
            Element(ElementKind.TAGLINE, 0.4f, 0.62f, 0.33f),
            Element(ElementKind.DEVICE, 0.79f, 0.62f, 1.05f))),
        TemplateSpec("centered", BackgroundKind.BRAND_GRADIENT, listOf(
            Element(ElementKind.ICON, 0.5f, 0.26f, 0.28f),
            Element(ElementKind.TITLE, 0.5f, 0.54f, 0.4f, align = 1),
            Element(ElementKind.TAGLINE, 0.5f, 0.74f, 0.45f, align = 1))),
        TemplateSpec("device-left", BackgroundKind.MIDNIGHT, listOf(
            Element(ElementKind.DEVICE, 0.21f, 0.62f, 1.05f),
            Element(ElementKind.ICON, 0.46f, 0.3f, 0.22f),
            Element(ElementKind.TITLE, 0.7f, 0.32f, 0.28f),
            Element(ElementKind.TAGLINE, 0.66f, 0.6f, 0.3f))),
        TemplateSpec("clean", BackgroundKind.LIGHT, listOf(
            Element(ElementKind.TITLE, 0.38f, 0.4f, 0.38f),
            Element(ElementKind.TAGLINE, 0.38f, 0.62f, 0.38f),
            Element(ElementKind.ICON, 0.78f, 0.5f, 0.5f))),
    )

    fun specs(): List<TemplateSpec> = SPECS

    /** A fresh design of template [id] (the first template for an unknown id) for the app. */
    fun build(id: String, profile: PromoteProfile, subtitle: String): Design {
        val spec = SPECS.firstOrNull { it.id == id } ?: SPECS.first()
        return Design(spec.id, profile.appName, subtitle, spec.background,
            elements = spec.elements.map { it.copy() }.toMutableList())
    }

    /**
     * The element's box on a [w]×[h] canvas. [Element.scale] sizes each kind from its own base: text
     * boxes 1.5 canvas widths wide per unit, the icon a square of one canvas height, the device a
     * phone one canvas height tall.
     */
    fun boundsOf(e: Element, w: Float, h: Float): RectF {
        val (bw, bh) = when (e.kind) {
            ElementKind.TITLE -> w * 1.5f * e.scale to h * 0.2f
            ElementKind.TAGLINE -> w * 1.5f * e.scale to h * 0.16f
            ElementKind.ICON -> h * e.scale to h * e.scale
            ElementKind.DEVICE -> h * e.scale / 2.05f to h * e.scale
        }
        val cx = e.x * w
        val cy = e.y * h
        return RectF(cx - bw / 2, cy - bh / 2, cx + bw / 2, cy + bh / 2)
    }

    /** The visible elements whose box leaves the safe zone. The device may bleed off the bottom edge on purpose. */
    fun validate(elements: List<Element>): Set<ElementKind> {
        val w = WIDTH.toFloat()
        val h = HEIGHT.toFloat()
        return elements.filter { it.visible }.filter { e ->
            val b = boundsOf(e, w, h)
            val bottomOk = e.kind == ElementKind.DEVICE || b.bottom <= h * (1 - SAFE_Y)
            b.left < w * SAFE_X || b.right > w * (1 - SAFE_X) || b.top < h * SAFE_Y || !bottomOk
        }.map { it.kind }.toSet()
    }

    /** The design at full size: 1024×500, opaque. */
    fun render(design: Design, profile: PromoteProfile, icon: Bitmap?, screenshot: Bitmap?, bg: Bitmap?): Bitmap {
        val out = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        Renderer.draw(Canvas(out), design, profile, icon, screenshot, bg)
        return out
    }

    object Renderer {
        fun templates(): List<TemplateSpec> = specs()

        /** Template [id]'s layout wearing [style] (accent, frame, picked image). */
        fun createDesign(id: String, profile: PromoteProfile, style: Style): Design =
            build(id, profile, profile.shortDescription).apply {
                accent = style.accent
                frame = style.frame
                imageUri = style.imageUri
                if (background == BackgroundKind.IMAGE && imageUri.isBlank()) background = BackgroundKind.BRAND_MESH
            }

        /** Draws [design] on [canvas], scaled from 1024×500 to the canvas size. */
        fun draw(canvas: Canvas, design: Design, profile: PromoteProfile, icon: Bitmap?, screenshot: Bitmap?, bg: Bitmap?) {
            val w = WIDTH.toFloat()
            val h = HEIGHT.toFloat()
            canvas.save()
            canvas.scale(canvas.width / w, canvas.height / h)
            BackgroundType.paintBackground(canvas, design.background, profile, w, h, bg)
            val textColor = BackgroundType.textColorOn(design.background)
            val accent = PromoteProfile.normalizeHex(design.accent)?.let { PromoteProfile.toArgb(it) } ?: textColor
            design.elements.filter { it.visible }.forEach { e ->
                val b = boundsOf(e, w, h)
                val align = when (e.align) {
                    1 -> Layout.Alignment.ALIGN_CENTER
                    2 -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
                when (e.kind) {
                    ElementKind.TITLE -> BackgroundType.drawText(canvas, design.title, b, b.height() * 0.7f, textColor, 800, align)
                    ElementKind.TAGLINE -> BackgroundType.drawText(canvas, design.subtitle, b, b.height() * 0.4f, accent, 500, align, 2)
                    ElementKind.ICON -> BackgroundType.drawIcon(canvas, icon, b, profile)
                    ElementKind.DEVICE -> BackgroundType.drawDevice(canvas, screenshot, b, design.frame)
                }
            }
            canvas.restore()
        }
    }
}
