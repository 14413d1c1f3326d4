package com.dorletec.generator.ui.game

import android.graphics.Bitmap
import android.graphics.Color
import java.util.Random
import kotlin.math.*

/**
 * Bong bóng đã ĐỔ BÓNG (shaded). Mỗi màu được render một lần thành sprite hình
 * cầu có ánh sáng (nền bán cầu + 2 nguồn sáng khuếch tán), phản chiếu môi trường
 * theo Fresnel và các hoa văn được "uốn" theo mặt cầu. Sprite được cache theo key màu.
 */
object BalloonTextures {

    val ALL: Array<BalloonColor> = arrayOf(
        BalloonColor("red", Color.parseColor("#E8433F"), Color.parseColor("#8E1B18")),
        BalloonColor("blue", Color.parseColor("#2E7FD4"), Color.parseColor("#153E6E")),
        BalloonColor("yellow", Color.parseColor("#F5C518"), Color.parseColor("#8A6E06")),
        BalloonColor("green", Color.parseColor("#4CAF50"), Color.parseColor("#1F5C22")),
        BalloonColor("purple", Color.parseColor("#7B5BD6"), Color.parseColor("#3A2578")),
        BalloonColor("pink", Color.parseColor("#E85A9C"), Color.parseColor("#7E1E4E")),
        BalloonColor("orange", Color.parseColor("#F28C28"), Color.parseColor("#7A3E08"))
    )

    const val SCENE_BG = 0xFFF3F2FA.toInt()

    private const val SPRITE_W = 340
    private const val SPRITE_H = 384
    private const val TEXTURE_W = 512
    private const val TEXTURE_H = 256

    // Colors sharing a key share one sprite.
    private val cache = HashMap<String, Bitmap>()

    /** Sprite (kênh alpha) cho [c]; được render đồ bóng ngay lần đầu. */
    @Synchronized
    fun get(c: BalloonColor): Bitmap = cache.getOrPut(c.key) { renderSprite(c) }

    /** Render sẵn mọi màu vào cache. */
    @Synchronized
    fun prewarm() {
        // get is reentrant under the same lock.
        for (c in ALL) get(c)
    }

    @Synchronized
    fun clear() {
        // Bitmaps returned earlier by get are recycled here and must not be drawn afterwards.
        // runCatching swallows any failure from recycle.
        for (bmp in cache.values) runCatching { bmp.recycle() }
        cache.clear()
    }

    // ---- sprite đã đổ bóng ----

    /** Hướng ánh sáng chính (trên-trái) & phụ (phải, lạnh). */
    private val LIGHT_DIR_1 = normalize(floatArrayOf(-0.50f, 0.75f, -0.65f))
    // Both directions are unit length, so the dot products are cosines.
    private val LIGHT_DIR_2 = normalize(floatArrayOf(0.55f, 0.10f, -0.50f))

    private fun renderSprite(c: BalloonColor): Bitmap {
        val texture = paintWrap(c)
        val pixels = IntArray(SPRITE_W * SPRITE_H)
        // cx and cy are normalized separately, so the 340×384 sprite holds a vertically stretched
        // ellipse. With cx = 169, column 0 maps to nx = -1 and column 338 to nx = 1.
        val cx = SPRITE_W / 2f - 1f
        val cy = SPRITE_H / 2f - 1f
        for (y in 0 until SPRITE_H) {
            for (x in 0 until SPRITE_W) {
                // Hệ tâm: +x về phải, +y lên, +z ra khỏi màn hình.
                val nx = (x - cx) / cx
                val ny = (y - cy) / cy
                val d2 = nx * nx + ny * ny
                // Pixels outside the disc are skipped and keep the array's default 0, which is
                // fully transparent.
                if (d2 > 1f) continue
                val nz = sqrt((1f - d2).coerceAtLeast(0f))
                val up = -ny

                // Tra hoa văn đã tô (tra cầu ngược lại).
                val su = atan2(nz, nx) / 6.28318f + 0.5f
                // The top of the sprite (up = 1) maps to the last texture rows, which paintWrap
                // leaves at full brightness. The bottom maps to row 0, which is darkest.
                val sv = 1f - acos(up.coerceIn(-1f, 1f)) / 3.14159f
                val tu = (su * TEXTURE_W).toInt().coerceIn(0, TEXTURE_W - 1)
                val tv = (sv * TEXTURE_H).toInt().coerceIn(0, TEXTURE_H - 1)
                // The texture is interleaved RGB, so each texel takes three floats.
                val ti = (tv * TEXTURE_W + tu) * 3
                val ar = srgbToLinear(texture[ti])
                val ag = srgbToLinear(texture[ti + 1])
                val ab = srgbToLinear(texture[ti + 2])

                // Ánh sáng: nền bán cầu (sáng dần lên trên) cộng hai nguồn sáng khuếch tán.
                val upT = up * 0.5f + 0.5f
                val warmFacet = (LIGHT_DIR_1[0] * nx + LIGHT_DIR_1[1] * up + LIGHT_DIR_1[2] * nz).coerceAtLeast(0f)
                val coolFacet = (LIGHT_DIR_2[0] * nx + LIGHT_DIR_2[1] * up + LIGHT_DIR_2[2] * nz).coerceAtLeast(0f)
                // The hemisphere term runs from 0.496 at the bottom to 0.8 at the top. The diffuse
                // lights only add where their facet is positive.
                var lr = lerp(0.62f, 1f, upT) * 0.8f + 0.90f * warmFacet + 0.25500003f * coolFacet
                var lg = lerp(0.68f, 1f, upT) * 0.8f + 0.85499996f * warmFacet + 0.27600002f * coolFacet
                var lb = lerp(0.75f, 1f, upT) * 0.8f + 0.80999994f * warmFacet + 0.30f * coolFacet

                // Phản chiếu môi trường với Fresnel (Schlick): R = 2(N·V)N - V.
                val fresnepower = nz.coerceIn(0f, 1f)
                // Viewed along V = (0,0,1), the reflection 2(N·V)N - V becomes (2nz·nx, 2nz·up,
                // 2nz·nz - 1).
                val k2 = 2f * fresnepower
                // Fresnel is 0.04 at the centre (nz = 1) and rises to 1.0 at the rim (nz = 0), so
                // reflections mostly show near the edge.
                val fresnel = 0.04f + 0.96f * (1f - fresnepower).pow(5f)
                val env = envMap(nx * k2, up * k2, k2 * nz - 1f)
                val glow = 1.7f
                lr = lr * ar + env[0] * fresnel * glow
                lg = lg * ag + env[1] * fresnel * glow
                lb = lb * ab + env[2] * fresnel * glow

                // Ánh xạ tông ACES rồi đổi về sRGB.
                lr = linearToSrgb(aces(lr * 1.15f)); lg = linearToSrgb(aces(lg * 1.15f)); lb = linearToSrgb(aces(lb * 1.15f))

                // Alpha làm mượt mép hình tròn.
                val wob = (1f - sqrt(d2)) * cx
                val alpha = ((wob * 0.9f).coerceIn(0f, 1f) * 255f).toInt()
                val r = (lr * 255f).toInt().coerceIn(0, 255)
                val g = (lg * 255f).toInt().coerceIn(0, 255)
                val b = (lb * 255f).toInt().coerceIn(0, 255)
                pixels[y * SPRITE_W + x] = Color.argb(alpha, r, g, b)
            }
        }
        return Bitmap.createBitmap(pixels, SPRITE_W, SPRITE_H, Bitmap.Config.ARGB_8888)
    }

    private fun normalize(v: FloatArray): FloatArray {
        val m = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        return floatArrayOf(v[0] / m, v[1] / m, v[2] / m)
    }

    private fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    // The clamp absorbs float rounding that can land just outside 0..length.
    private fun wrap(t: Float, length: Float): Float = (t - floor(t / length) * length).coerceIn(0f, length)

    private fun linearToSrgb(c: Float) =
        if (c <= 0.0031308f) c * 12.92f else 1.055f * c.pow(1f / 2.4f) - 0.055f

    private fun srgbToLinear(c: Float) =
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)

    /** Đường cong tone map ACES xấp xỉ. */
    private fun aces(x: Float) =
        ((x * (2.51f * x + 0.03f)) / (x * (2.43f * x + 0.59f) + 0.14f)).coerceIn(0f, 1f)

    /** Hộp mờ trong không gian UV môi trường, mép mềm rộng 0,015. */
    private fun boxMask(u: Float, v: Float, u0: Float, u1: Float, v0: Float, v1: Float): Float {
        val e = 0.015f
        return smoothStep(u0, u0 + e, u) * (1f - smoothStep(u1 - e, u1, u)) *
            smoothStep(v0, v0 + e, v) * (1f - smoothStep(v1 - e, v1, v))
    }

    /**
     * Môi trường giả lập theo hướng phản chiếu: gradient trời theo độ cao
     * cộng bốn vùng sáng hình hộp.
     */
    private fun envMap(rx: Float, ry: Float, rz: Float): FloatArray {
        val su = atan2(rz, rx) / 6.28318f + 0.5f
        val sv = acos(ry.coerceIn(-1f, 1f)) / 3.14159f
        val rise = smoothStep(0f, 0.5f, sv)
        val fall = smoothStep(0.5f, 1f, sv)
        var er = lerp(lerp(1f, 0.86f, rise), 0.56f, fall)
        var eg = lerp(lerp(1f, 0.91f, rise), 0.65f, fall)
        var eb = lerp(lerp(1f, 0.96f, rise), 0.75f, fall)
        val cloudGlow = 2.6f
        // Each box adds up to 2.6 to all channels. The last one is weighted 0.55.
        val cloud = (boxMask(su, sv, 0.14f, 0.25f, 0.16f, 0.51f) +
            boxMask(su, sv, 0.27f, 0.32f, 0.16f, 0.51f) +
            boxMask(su, sv, 0.66f, 0.76f, 0.23f, 0.51f) +
            boxMask(su, sv, 0.44f, 0.55f, 0.16f, 0.45f) * 0.55f) * cloudGlow
        return floatArrayOf(er + cloud, eg + cloud, eb + cloud)
    }

    /** Chấm tròn mép mềm tại [cx],[cy]. */
    private fun dot(plot: (Int, Int, Float) -> Unit, cx: Int, cy: Int, r: Int) {
        for (y in -r - 1..r + 1) for (x in -r - 1..r + 1) {
            // The alpha ramps over about one pixel at radius r. The 0.92 cap means a pattern never
            // fully reaches white.
            val a = (r - hypot(x.toFloat(), y.toFloat()) + 0.5f).coerceIn(0f, 1f) * 0.92f
            if (a > 0f) plot(cx + x, cy + y, a)
        }
    }

    /** Vòng tròn tại [cx],[cy]. */
    private fun ring(plot: (Int, Int, Float) -> Unit, cx: Int, cy: Int, r: Int, w: Int) {
        for (y in -r - w..r + w) for (x in -r - w..r + w) {
            val dist = hypot(x.toFloat(), y.toFloat())
            val a = (w * 0.5f - abs(dist - r) + 0.5f).coerceIn(0f, 1f) * 0.92f
            if (a > 0f) plot(cx + x, cy + y, a)
        }
    }

    /** Sao 5 cánh tại [cx],[cy]. */
    private fun star(plot: (Int, Int, Float) -> Unit, cx: Int, cy: Int, r: Int) {
        for (y in -r..r) for (x in -r..r) {
            val dist = hypot(x.toFloat(), y.toFloat())
            val angle = atan2(y.toFloat(), x.toFloat())
            // lobe is 0 at the five tips (full radius r) and 0.5 at the notches, where the
            // boundary shrinks to 0.45 r.
            val lobe = abs(wrap((angle + Math.PI.toFloat() / 2f) / (2f * Math.PI.toFloat()) * 5f, 1f) - 0.5f)
            val boundary = lerp(r.toFloat(), r * 0.45f, lobe * 2f)
            val a = (boundary - dist + 0.5f).coerceIn(0f, 1f) * 0.92f
            if (a > 0f) plot(cx + x, cy + y, a)
        }
    }

    /** Đường xoắn ốc tại [cx],[cy]. */
    private fun swirl(plot: (Int, Int, Float) -> Unit, cx: Int, cy: Int, r: Int) {
        var t = 0f
        while (t < 1.45f) {
            // The radius grows from 0.35 r to r over 1.45 turns. The 0.012 step draws about 121
            // dots.
            val rr = r * (0.65f * t / 1.45f + 0.35f)
            val x = (cos(2f * Math.PI.toFloat() * t) * rr).toInt()
            val y = (sin(2f * Math.PI.toFloat() * t) * rr).toInt()
            dot(plot, x + cx, y + cy, 2)
            t += 0.012f
        }
    }

    /**
     * Texture hoa văn (RGB 0..1, TEXTURE_W × TEXTURE_H) cho [c]: màu thân tối dần
     * về phía dưới quả bóng, cộng các hoa văn trắng rải ngẫu nhiên theo key màu.
     */
    private fun paintWrap(c: BalloonColor): FloatArray {
        val texture = FloatArray(TEXTURE_W * TEXTURE_H * 3)
        val r0 = Color.red(c.body) / 255f; val g0 = Color.green(c.body) / 255f; val b0 = Color.blue(c.body) / 255f
        var i = 0
        for (y in 0 until TEXTURE_H) {
            // Row 0 gets shade 0.72, and rows from about 159 up get 1.
            val t = smoothStep(0f, 1f, (y / (TEXTURE_H - 1f) * 1.6f).coerceIn(0f, 1f))
            val shade = lerp(0.72f, 1f, t)
            for (x in 0 until TEXTURE_W) {
                texture[i++] = r0 * shade; texture[i++] = g0 * shade; texture[i++] = b0 * shade
            }
        }
        fun put(x: Int, y: Int, alpha: Float) {
            if (x !in 0 until TEXTURE_W || y !in 0 until TEXTURE_H) return
            val idx = (y * TEXTURE_W + x) * 3
            texture[idx] = lerp(texture[idx], 1f, alpha)
            texture[idx + 1] = lerp(texture[idx + 1], 1f, alpha)
            texture[idx + 2] = lerp(texture[idx + 2], 1f, alpha)
        }
        // The seed comes from the key's String hash, so a given key always gets the same pattern
        // layout.
        val rng = Random(c.key.hashCode().toLong())
        repeat(10) {
            // Centres fall in x 20..491 and y 40..225, keeping most shapes inside the texture. put
            // clips any overflow.
            val cx = 20 + rng.nextInt(TEXTURE_W - 40)
            val cy = 40 + rng.nextInt(TEXTURE_H - 70)
            // sc in 0.75..1.25 gives ring radii of 7..12 and star radii of 9..15.
            val sc = 0.75f + rng.nextFloat() * 0.5f
            when (rng.nextInt(4)) {
                0 -> ring(::put, cx, cy, (10 * sc).toInt(), 3)
                1 -> star(::put, cx, cy, (12 * sc).toInt())
                2 -> dot(::put, cx, cy, (5 * sc).toInt())
                else -> swirl(::put, cx, cy, (10 * sc).toInt())
            }
        }
        repeat(8) {
            val cx = 10 + rng.nextInt(TEXTURE_W - 20)
            val cy = 30 + rng.nextInt(TEXTURE_H - 50)
            dot(::put, cx, cy, 2 + rng.nextInt(2))
        }
        return texture
    }

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
