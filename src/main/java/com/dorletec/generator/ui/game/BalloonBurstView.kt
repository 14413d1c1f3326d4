/*
 * Runs a tap-to-pop balloon game on a SurfaceView. Balloons rise and sway, and a tap bursts one
 * into an expanding ring and confetti. A background thread in run advances a fixed-step simulation
 * through update and then draws it through render. Touch handling runs on the UI thread and
 * changes the same lists, so every access to balloons, particles, rings and splats goes through
 * lock. surfaceChanged sets the size and unit and asks the loop to reseed, while the surface
 * callbacks and pause/resume start and stop the loop thread.
 */
package com.dorletec.generator.ui.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class BalloonBurstView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Runnable {

    /** Pop counter, readable off the UI thread. */
    @Volatile
    var totalPops = 0
        private set

    /** Fired on the main thread every [POPS_PER_AD] pops, with the running total. */
    var onPopMilestone: ((Int) -> Unit)? = null

    // ---- Tunables (sizes are in units of a tenth of the view height) ----
    private val onScreen = 9                 // simultaneous balloons
    /**
     * Multiplied by unit to get pixels; on a 2000 px tall view unit is 200, so a 1.0 diameter is
     * 200 px.
     */
    private val diaMin = 1.00f               // balloon diameters, in units
    private val diaMax = 1.60f
    /**
     * At riseMin a balloon crosses the ten-unit height in about 5.9 s.
     */
    private val riseMin = 1.7f               // rise speed, units per second
    private val riseMax = 2.15f
    /**
     * x is baseX plus a sine of this size, so separate widens its reach by twice this amount.
     */
    private val swayAmp = 0.22f              // horizontal sway amplitude, in units
    /**
     * Both the drawn height and the vertical radius of the touch hit test use this ratio.
     */
    private val bodyAspect = 1.13f           // balloon taller than wide
    /**
     * During slow motion each step moves the simulation by 0.35 of stepSec, but timeSec still
     * advances a full step, so the window lasts slowMoSeconds of loop time.
     */
    private val slowMoScale = 0.35f
    private val slowMoSeconds = 0.6f

    private val rnd = Random()
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Recomputed in surfaceChanged as viewHeight / 10.
     */
    private var unit = 100f                  // a tenth of the view height, set once the surface is sized

    /**
     * Drives sway, the breathing squash and the end of slow motion.
     */
    private var timeSec = 0f
    /**
     * Increments on every pop, and streak % 8 picks which chime plays.
     */
    private var streak = 0

    /** Pops since the last slow-motion moment; jittered so it never feels periodic. */
    private var popsSinceSlowMo = 0

    /**
     * Guards the four effect lists shared by the loop thread and touch handling.
     */
    private val lock = Any()
    private val balloons = ArrayList<Balloon>()
    private val particles = ArrayList<Particle>()
    private val rings = ArrayList<Ring>()
    private val splats = ArrayList<Splat>()
    /**
     * Compared against timeSec, not wall-clock time.
     */
    private var slowMoUntil = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val spritePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    private var thread: Thread? = null
    /**
     * Volatile so the loop thread sees the stop written by pause or surfaceDestroyed.
     */
    @Volatile private var running = false
    /**
     * Set by surfaceChanged and consumed by run once the size is known.
     */
    @Volatile private var needsSeed = true

    private val stepSec = 1f / 60f
    /**
     * Reused for every balloon so drawing allocates nothing per frame.
     */
    private val bodyRect = RectF()

    /**
     * Registering the callback lets surface creation, resizing and destruction drive the loop.
     */
    init {
        holder.addCallback(this)
        isFocusable = true
    }

    /**
     * Blends each channel linearly and returns an opaque color; red 200 toward white at t = 0.35
     * gives 200 + 55 × 0.35 = 219.
     */
    private fun blendColor(a: Int, b: Int, t: Float): Int = Color.rgb(
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt().coerceIn(0, 255),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt().coerceIn(0, 255),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt().coerceIn(0, 255)
    )

    /** Adds a pop ring and a burst of confetti around (x, y). */
    private fun bloom(x: Float, y: Float, color: Int, radius: Float) {
        val light = blendColor(color, Color.WHITE, 0.35f)
        // The palette has five entries with color and light listed twice, so i % 5 gives each of
        // those two fifths of the confetti and the darker shade one fifth.
        val palette = intArrayOf(color, light, blendColor(color, Color.BLACK, 0.15f), color, light)
        synchronized(lock) {
            // The ring starts at the balloon's pixel radius and is grown in render.
            rings.add(Ring(x, y, blendColor(color, Color.WHITE, 0.2f), radius))
        }
        synchronized(lock) {
            // Each burst adds 46 pieces. Angles cover the full circle and speeds run from 2.4 to
            // 7.6. The −1.9 added to vy tips the burst upward before gravity pulls it down. Life
            // runs from 1.1 to 2.0 s, and halfH is 1.5 to 2.4 times halfW.
            for (i in 0 until 46) {
                val angle = rnd.nextFloat() * 6.283185f
                val speed = rnd.nextFloat() * 5.2f + 2.4f
                val life = rnd.nextFloat() * 0.9f + 1.1f
                val halfW = (rnd.nextFloat() * 0.026f + 0.03f) * unit
                particles.add(
                    Particle(
                        x, y,
                        cos(angle) * speed, sin(angle) * speed - 1.9f,
                        halfW, (rnd.nextFloat() * 0.9f + 1.5f) * halfW,
                        life, life,
                        rnd.nextFloat() * 1.2f + 3.4f,
                        palette[i % 5],
                        rnd.nextFloat() * 6.283185f, (rnd.nextFloat() - 0.5f) * 11f,
                        rnd.nextFloat() * 6.283185f, rnd.nextFloat() * 6f + 5.5f,
                        rnd.nextFloat() * 1.3f + 0.7f
                    )
                )
            }
        }
    }

    /**
     * Passes the current view width along with x and the radius.
     */
    private fun clampToWidth(x: Float, r: Float): Float = clampBalloonX(x, r, viewWidth)

    /**
     * Replaces the alpha of c, clamped to 0–255, and keeps its RGB.
     */
    private fun colorAlpha(c: Int, a: Int): Int =
        Color.argb(a.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))

    private fun drawBalloon(canvas: Canvas, b: Balloon) {
        // Gentle breathing squash: wider means shorter.
        val squash = sin(timeSec * 2.4f + b.phase) * 0.035f + 1f
        val halfW = b.diameter * unit * 0.5f * squash
        val halfH = b.diameter * unit * 0.5f * (bodyAspect / squash)
        bodyRect.set(b.x - halfW, b.y - halfH, b.x + halfW, b.y + halfH)
        // A null source rectangle scales the whole skin bitmap into bodyRect.
        canvas.drawBitmap(b.skin, null, bodyRect, spritePaint)
        // The paint is shared with rings and confetti, so its shader and style are reset before
        // drawing the knot.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = b.color.dark
        // Knot under the body.
        val knot = halfW * 0.13f
        // The knot is 26% of halfW wide and spans from 0.93 to 1.05 of halfH below the centre,
        // overlapping the bottom of the body.
        canvas.drawOval(b.x - knot, b.y + 0.93f * halfH, b.x + knot, b.y + halfH * 1.05f, paint)
    }

    /**
     * Called from onTouchEvent while lock is held; bloom synchronizes on the same lock again,
     * which JVM monitors allow because they are reentrant.
     */
    private fun pop(b: Balloon) {
        streak++
        popsSinceSlowMo++
        totalPops++
        BalloonAudio.playPop(rnd)
        BalloonAudio.playChime(streak % 8)
        bloom(b.x, b.y, b.color.body, b.diameter * unit * 0.5f)
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        // The threshold is redrawn on every pop as 5 to 8, so slow motion does not arrive at a
        // fixed count.
        if (popsSinceSlowMo >= rnd.nextInt(4) + 5) {
            popsSinceSlowMo = 0
            slowMoUntil = timeSec + slowMoSeconds
        }
        // Fires at 50, 100 and so on.
        if (totalPops % POPS_PER_AD == 0) {
            // Copied so the posted lambda reports the count at this pop, not a later one.
            val total = totalPops
            post { onPopMilestone?.invoke(total) }
        }
    }

    private fun render(canvas: Canvas) {
        // Fills the whole canvas each frame so nothing from earlier frames shows through.
        canvas.drawColor(0xFFF3F2FA.toInt())

        // Balloons are drawn first so rings and confetti land on top.
        synchronized(lock) { for (b in balloons) drawBalloon(canvas, b) }

        // Pop rings — expand and fade.
        synchronized(lock) {
            for (r in rings) {
                // f falls from 1 at birth to 0 at 0.32 s, the age at which update removes the
                // ring.
                val f = 1f - r.t / 0.32f
                paint.shader = null
                paint.style = Paint.Style.STROKE
                // The stroke thins as the ring fades but never drops below 1.5 px.
                paint.strokeWidth = (r.radius * 0.16f * f).coerceAtLeast(1.5f)
                paint.color = r.color
                paint.alpha = (f * 200).toInt().coerceIn(0, 255)
                // grow goes from 0.5 to 2.6 times the radius; at t = 0.16 s, f = 0.5 gives 0.5 +
                // 0.75 × 2.1 = 2.075.
                val grow = 0.5f + (1f - f * f) * 2.1f
                canvas.drawCircle(r.x, r.y, r.radius * grow, paint)
            }
            // Restores the shared paint for the confetti pass.
            paint.alpha = 255
            paint.style = Paint.Style.FILL
        }

        // Confetti, fading out near the end of each particle's life.
        synchronized(lock) {
            for (p in particles) {
                val frac = (p.life / p.maxLife).coerceIn(0f, 1f)
                // Confetti is fully opaque for the first 65% of its life and then fades linearly;
                // frac 0.175 gives alpha 127.
                val a = if (frac >= 0.35f) 1f else frac / 0.35f
                paint.color = p.color
                paint.alpha = (a * 255).toInt().coerceIn(0, 255)
                paint.style = Paint.Style.FILL
                canvas.save()
                canvas.translate(p.x, p.y)
                canvas.rotate(Math.toDegrees(p.rot.toDouble()).toFloat())
                // cos(spin) narrows the piece as if it were flipping; the 0.6 px floor keeps
                // edge-on pieces visible.
                val w = (p.halfW * cos(p.spin)).let { if (abs(it) < 0.6f) 0.6f else abs(it) }
                canvas.drawRect(-w, -p.halfH, w, p.halfH, paint)
                canvas.restore()
            }
            paint.alpha = 255
        }

    }

    /** Pushes overlapping balloons apart sideways, and lets the lower one lag behind. */
    private fun separate(dt: Float) {
        // Checks every pair of balloons; it runs inside update's lock. Only pairs that overlap
        // vertically go on to the horizontal check.
        for (i in 0 until balloons.size) {
            for (j in i + 1 until balloons.size) {
                val a = balloons[i]
                val b = balloons[j]
                val ra = a.diameter * unit * 0.5f
                val rb = b.diameter * unit * 0.5f
                val dy = abs(a.y - b.y)
                val minGap = (ra + rb) * 1.05f
                if (dy > minGap) continue
                // Two sway amplitudes are added to the gap because each balloon's drawn x can
                // drift that far from baseX.
                val reach = swayAmp * unit + minGap + swayAmp * unit
                val dx = a.baseX - b.baseX
                val adx = abs(dx)
                if (adx >= reach) continue
                var dir = if (dx >= 0f) 1f else -1f
                // For nearly coincident balloons, index parity picks the push direction so they do
                // not stay stacked.
                if (adx < 0.01f) {
                    dir = if (i % 2 == 0) 1f else -1f
                }
                // The push is capped at 2.4 units per second and never exceeds the remaining
                // overlap, and it is split evenly between the two balloons.
                val push = min(reach - adx, unit * 2.4f * dt)
                val half = dir * push * 0.5f
                a.baseX = clampToWidth(a.baseX + half, ra)
                b.baseX = clampToWidth(b.baseX - half, rb)
                // If clamping at an edge leaves them overlapping, the lower balloon (larger y) is
                // pushed down at 1.1 units/s, so it lags behind against its rise.
                if (abs(a.baseX - b.baseX) < minGap && dy < minGap * 0.9f) {
                    if (a.y >= b.y) {
                        a.y += unit * 1.1f * dt
                    } else {
                        b.y += unit * 1.1f * dt
                    }
                }
            }
        }
    }

    private fun spawn(startAnywhere: Boolean = false): Balloon {
        val color = BalloonTextures.ALL[rnd.nextInt(BalloonTextures.ALL.size)]
        val diameter = diaMin + rnd.nextFloat() * (diaMax - diaMin)
        val rise = riseMin + rnd.nextFloat() * (riseMax - riseMin)
        // The margin keeps the body plus 8 px inside the view; coerceAtLeast(1f) keeps the range
        // positive on a very narrow view.
        val margin = unit * diameter * 0.5f + 8f
        val x = margin + rnd.nextFloat() * (viewWidth - 2f * margin).coerceAtLeast(1f)
        // Seeding places balloons anywhere so the screen starts full. New balloons otherwise start
        // below the bottom edge by 0.7 diameters plus up to 4 units, which staggers their arrival.
        val y = if (startAnywhere) {
            rnd.nextFloat() * viewHeight
        } else {
            viewHeight + unit * diameter * 0.7f + rnd.nextFloat() * 4f * unit
        }
        return Balloon(color, BalloonTextures.get(color), x, y, diameter, rise, rnd.nextFloat() * 6.283f)
    }

    /**
     * dt is already scaled during slow motion.
     */
    private fun update(dt: Float) {
        synchronized(lock) {
            for (i in balloons.indices) {
                val b = balloons[i]
                b.y -= b.rise * unit * dt
                b.x = b.baseX + sin(timeSec * 0.8f + b.phase) * swayAmp * unit
                // Once a balloon is one diameter above the top, it is replaced in place.
                if (b.y < -b.diameter * unit) {
                    balloons[i] = spawn()
                }
            }
            while (balloons.size < onScreen) {
                balloons.add(spawn())
            }
            separate(dt)
        }
        synchronized(lock) {
            // Iterating backwards lets removeAt run without skipping entries.
            for (i in particles.indices.reversed()) {
                val p = particles[i]
                p.life -= dt
                if (p.life <= 0f) {
                    particles.removeAt(i)
                } else {
                    // Velocities are in units per second scaled by 0.45, and gravity accelerates
                    // pieces downward.
                    p.vy += p.gravity * unit * 0.45f * dt
                    p.rot += p.rotSpeed * dt
                    p.spin += p.spinSpeed * dt
                    // flutter adds a sideways wobble tied to the spin phase.
                    p.x += (p.vx + sin(p.spin) * p.flutter) * unit * 0.45f * dt
                    p.y += p.vy * unit * 0.45f * dt
                }
            }
        }
        synchronized(lock) {
            for (i in rings.indices.reversed()) {
                val r = rings[i]
                r.t += dt
                if (rings[i].t >= 0.32f) {
                    rings.removeAt(i)
                }
            }
        }
        synchronized(lock) {
            for (i in splats.indices.reversed()) {
                val s = splats[i]
                s.t += dt
                // Splats are aged and removed after 1.1 s.
                if (splats[i].t >= 1.1f) {
                    splats.removeAt(i)
                }
            }
        }
    }

    // ---- Touch ----

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only presses pop balloons, and every new finger counts; other actions are still
        // consumed.
        if (event.actionMasked != MotionEvent.ACTION_DOWN &&
            event.actionMasked != MotionEvent.ACTION_POINTER_DOWN
        ) {
            return true
        }
        // actionIndex selects the pointer that just went down.
        val x = event.getX(event.actionIndex)
        val y = event.getY(event.actionIndex)
        synchronized(lock) {
            // The first hit in list order wins, so one press pops at most one balloon.
            for (i in 0 until balloons.size) {
                val b = balloons[i]
                if (b.popping) continue
                val rx = b.diameter * unit * 0.5f
                val ry = bodyAspect * rx
                val nx = (x - b.x) / rx
                val ny = (y - b.y) / ry
                // Slightly generous ellipse hit test.
                if (nx * nx + ny * ny <= 1.15f) {
                    pop(b)
                    // The popped balloon is replaced at once by a new one below the screen.
                    balloons[i] = spawn()
                    return true
                }
            }
        }
        return true
    }

    /**
     * Waits up to 300 ms for the loop to exit, then drops the handle.
     */
    fun pause() {
        running = false
        runCatching { thread?.join(300L) }
        thread = null
    }

    fun resume() {
        // Guards against starting a second loop while one is running.
        if (running) return
        running = true
        val t = Thread(this, "BalloonBurst")
        t.start()
        thread = t
    }

    override fun run() {
        var last = System.nanoTime()
        var acc = 0f
        while (running) {
            val now = System.nanoTime()
            // Frames are capped at 50 ms so a stall does not demand a burst of catch-up steps.
            var frame = ((now - last) / 1e9).toFloat()
            if (frame > 0.05f) frame = 0.05f
            var steps = 0
            // Builds the seed list outside the lock and swaps it in under the lock.
            if (needsSeed && viewWidth > 0f && viewHeight > 0f) {
                needsSeed = false
                val seeded = ArrayList<Balloon>(onScreen)
                for (i in 0 until onScreen) {
                    seeded.add(spawn(true))
                }
                synchronized(lock) {
                    balloons.clear()
                    balloons.addAll(seeded)
                }
            }
            if (viewWidth > 0f && viewHeight > 0f) {
                // Fixed-step simulation, at most 4 steps per frame.
                acc += frame
                // A 0.04 s frame runs two steps and carries about 0.0067 s to the next frame.
                while (acc >= stepSec && steps < 4) {
                    val step = if (timeSec < slowMoUntil) slowMoScale * stepSec else stepSec
                    timeSec += stepSec
                    update(step)
                    acc -= stepSec
                    steps++
                }
                // Any backlog beyond four steps is dropped rather than replayed.
                if (acc > stepSec * 4) acc = 0f
                // lockCanvas can return null when the surface is not ready, in which case the
                // frame is skipped.
                val canvas = holder.lockCanvas()
                if (canvas != null) {
                    try {
                        render(canvas)
                    } finally {
                        runCatching { holder.unlockCanvasAndPost(canvas) }
                    }
                }
            } else {
                // Sleeps briefly until surfaceChanged supplies a size.
                runCatching { Thread.sleep(8L) }
            }
            last = now
        }
    }

    /**
     * Clears the balloons and sets needsSeed so the loop reseeds them for the new size.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewWidth = width.toFloat()
        viewHeight = height.toFloat()
        unit = viewHeight / 10f
        synchronized(lock) {
            balloons.clear()
        }
        needsSeed = true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        running = true
        val t = Thread(this, "BalloonBurst")
        t.start()
        thread = t
    }

    /**
     * Waits up to 500 ms for the loop to exit.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        running = false
        runCatching { thread?.join(500L) }
        thread = null
    }

    class Balloon(
        val color: BalloonColor,
        val skin: Bitmap,
        var baseX: Float,
        var y: Float,
        val diameter: Float,
        val rise: Float,
        val phase: Float
    ) {
        /**
         * Recomputed from baseX every step.
         */
        var x: Float = baseX          // x includes the sway; baseX is the physics position
        var popping = false           // balloons flagged as popping are skipped by touch
    }

    /**
     * life counts down from maxLife; rot is the drawing angle in radians, and spin drives both the
     * flip width and the flutter.
     */
    class Particle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        val halfW: Float, val halfH: Float,
        var life: Float, val maxLife: Float,
        val gravity: Float,
        val color: Int,
        var rot: Float, val rotSpeed: Float,
        var spin: Float, val spinSpeed: Float,
        val flutter: Float
    )

    /**
     * t is the ring's age in seconds, advanced in update.
     */
    class Ring(val x: Float, val y: Float, val color: Int, val radius: Float) {
        var t = 0f
    }

    class Splat(val x: Float, val y: Float, val color: Int, val radius: Float) {
        var t = 0f
    }

    companion object {
        /** Pops between milestone callbacks. */
        const val POPS_PER_AD = 50

        private const val BURST_SCALE = 0.45f
    }
}
