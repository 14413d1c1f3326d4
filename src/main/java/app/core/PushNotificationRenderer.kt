/*
 * Turns a PushSpec into a NotificationCompat.Builder. buildNotification picks a channel variant
 * from the silent and sound flags and makes sure that channel exists. It then either applies a
 * platform style or attaches two RemoteViews: buildExpandedViews for the collapsed view and
 * buildRemoteViews for the expanded one. Images are fetched beforehand by loadImages, which
 * downloads with size caps and power-of-two sampling; the same Images are then cropped and scaled
 * per view. Both custom views resolve colors through buildPalette for the current night mode and
 * take the same now, so chronometer, text and timeout agree. buildGroupSummary reuses the channel
 * derivation, so a summary and its children share a channel.
 */
package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The object holds no mutable state: its only property is the compiled pattern. Results depend
 * only on the arguments, the device configuration and, for channels, what the NotificationManager
 * already holds.
 */
object PushNotificationRenderer {

    /** Suffix of a sound variant channel id: eight lowercase hex digits. */
    val soundHashPattern = Regex("[0-9a-f]{8}")

    /** Downloaded, sampled bitmaps for one notification. */
    class Images(val image: Bitmap?, val icon: Bitmap?)

    /** Custom channel sound. */
    class Sound

    /**
     * Big-content [RemoteViews]: banner stripe, badge, circular icon, title,
     * body, countdown, image band and promo button. Colors are resolved for
     * the current uiMode.
     */
    fun buildRemoteViews(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        intentFor: (link: String, buttonIdx: Int) -> PendingIntent,
        now: Long,
    ): RemoteViews {
        val cls = PushLayoutIds
        val rv = RemoteViews(ctx.packageName, cls.bigLayout)
        val style = spec.style
        // Palette fill and ink are non-null only for the banner style, which is why the !! reads
        // below sit inside banner-only branches.
        val p = buildPalette(ctx, spec)
        val isBanner = style == "banner"
        // Promo needs at least one button because button 0 is read unguarded below; a promo spec
        // with no buttons gets neither the custom button nor an action row.
        val isPromo = style == "promo" && spec.buttons.isNotEmpty()
        // Line limits and image height come from NotificationLayout, fed with the font scale and
        // which optional parts exist; only titleMaxLines, bodyMaxLines and imageHeight are read
        // from it here.
        val layout = NotificationLayout.resolve(
            style, ctx.resources.configuration.fontScale,
            spec.body.isNotEmpty(), images.image != null,
            spec.badge.isNotEmpty(), isPromo,
        )

        // Banner paints a tinted stripe, pads the root 12dp on all sides and switches text to the
        // palette ink so it reads on the fill; the title also grows to 17sp.
        if (isBanner) {
            rv.setViewVisibility(cls.bigStripe, View.VISIBLE)
            rv.setInt(cls.bigStripe, "setColorFilter", p.fill!!)
            val pad = dpToPx(ctx, 12f)
            rv.setViewPadding(cls.bigRoot, pad, pad, pad, pad)
            rv.setTextColor(cls.bigTitle, p.ink!!)
            rv.setTextColor(cls.bigBody, p.ink!!)
            rv.setTextColor(cls.bigCountdownText, p.ink!!)
            rv.setTextViewTextSize(cls.bigTitle, TypedValue.COMPLEX_UNIT_SP, 17f)
        }
        if (spec.badge.isNotEmpty()) {
            // Badge and promo button share one rule: ink on banners, accent elsewhere, with inkOn
            // choosing the label color against that tint.
            val tint = if (isBanner) p.ink!! else p.accent
            rv.setViewVisibility(cls.bigBadge, View.VISIBLE)
            rv.setInt(cls.bigBadgeBackground, "setColorFilter", tint)
            rv.setTextViewText(cls.bigBadgeText, spec.badge)   // verbatim — not titlecased
            rv.setTextColor(cls.bigBadgeText, ColorMath.inkOn(tint))
        }
        images.icon?.let {
            rv.setViewVisibility(cls.bigIcon, View.VISIBLE)
            // The icon is cropped to a circle first and then capped at 32dp, so a 256px icon at
            // density 3 (a 96px cap) ends up 96px square.
            rv.setImageViewBitmap(cls.bigIcon, scaleDown(cropToCircle(it), dpToPx(ctx, 32f)))
        }
        rv.setTextViewText(cls.bigTitle, spec.title)
        rv.setInt(cls.bigTitle, "setMaxLines", layout.titleMaxLines)
        // A zero from the layout keeps the body hidden even when spec.body has text.
        if (layout.bodyMaxLines > 0) {
            rv.setTextViewText(cls.bigBody, spec.body)
            rv.setInt(cls.bigBody, "setMaxLines", layout.bodyMaxLines)
            rv.setViewVisibility(cls.bigBody, View.VISIBLE)
        }
        // Countdown always shows the text line; the chronometer joins it only while the target is
        // in the future, so a passed countdown shows just "Happening now".
        if (style == "countdown") {
            if (isCountdownActive(spec, now)) {
                rv.setViewVisibility(cls.bigChronometer, View.VISIBLE)
                setCountdown(rv, cls.bigChronometer, spec, now)
                p.timerColor?.let { rv.setTextColor(cls.bigChronometer, it) }
            }
            rv.setViewVisibility(cls.bigCountdownText, View.VISIBLE)
            rv.setTextViewText(cls.bigCountdownText, countdownText(spec, now))
        }
        if (layout.imageHeight > 0 && images.image != null) {
            // Only 128 and 96 have dedicated views; any other positive height falls to the default
            // image view.
            val idMod = when (layout.imageHeight) {
                128 -> cls.bigImage128
                96 -> cls.bigImage96
                else -> cls.bigImageDefault
            }
            // The crop aspect is 328 divided by the height, so 128 gives 2.5625 and 96 about 3.42,
            // keeping the bitmap's shape in step with the chosen view.
            val aspect = 328f / layout.imageHeight
            val cropped = cropRounded(images.image, aspect, dpToPx(ctx, 12f).toFloat())
            rv.setViewVisibility(idMod, View.VISIBLE)
            // The rounded crop is capped at 360dp on its longer side before it goes into the
            // RemoteViews.
            rv.setImageViewBitmap(idMod, scaleDown(cropped, dpToPx(ctx, 360f)))
        }
        if (isPromo) {
            val b = spec.buttons[0]
            val tint = if (isBanner) p.ink!! else p.accent
            rv.setViewVisibility(cls.bigButton, View.VISIBLE)
            rv.setInt(cls.bigButtonBackground, "setColorFilter", tint)
            rv.setTextViewText(cls.bigButtonText, b.label)
            rv.setTextColor(cls.bigButtonText, ColorMath.inkOn(tint))
            // Button 0 falls back to the spec's main link when its own link is empty and passes
            // index 0, matching the indices buildNotification uses for its actions.
            rv.setOnClickPendingIntent(cls.bigButton, intentFor(b.link.ifEmpty { spec.link }, 0))
        }
        return rv
    }

    /**
     * Builds the notification for [spec] on its channel variant: platform
     * styles for progress, inbox, minimal and standard, decorated custom
     * views for the rest.
     */
    fun buildNotification(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        smallIcon: Int,
        intentFor: (link: String, buttonIdx: Int) -> PendingIntent,
        channelPrefix: String = "appwright_push",
        channelLabel: String = "Notifications",
        now: Long = System.currentTimeMillis(),
        sound: Sound? = null,
    ): NotificationCompat.Builder {
        // The channel is derived and created before the builder, which is bound to that id; on O
        // and later the channel must exist before posting.
        val channelId = channelId(spec, channelPrefix, sound)
        ensureChannel(ctx, channelId, channelPrefix, channelLabel, sound)
        val style = spec.style
        // Priority follows style and flags: minimal is low, silent specs get default, all others
        // high; setSilent(!hasSound) is applied on top of whatever the channel does.
        val builder = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(spec.title)
            .setContentIntent(intentFor(spec.link, -1))
            .setAutoCancel(true)
            .setPriority(
                when (style) {
                    "minimal" -> NotificationCompat.PRIORITY_LOW
                    else -> if (spec.isSilent) NotificationCompat.PRIORITY_DEFAULT
                    else NotificationCompat.PRIORITY_HIGH
                },
            )
            .setSilent(!spec.hasSound)
            .setCategory(
                when (style) {
                    "promo" -> NotificationCompat.CATEGORY_PROMO
                    "countdown" -> NotificationCompat.CATEGORY_EVENT
                    else -> NotificationCompat.CATEGORY_MESSAGE
                },
            )
        if (spec.body.isNotEmpty()) builder.setContentText(spec.body)
        spec.accentColor?.let { builder.setColor(it) }
        if (spec.group.isNotEmpty()) builder.setGroup(spec.group)
        // An explicit timeoutSec wins; otherwise a future countdown expires at its target.
        // Example: timeoutSec 30 gives 30000 ms, a countdown 300000 ms ahead with no timeoutSec
        // gives 300000 ms, anything else gets no timeout.
        val timeoutMs = when {
            spec.timeoutSec > 0 -> spec.timeoutSec * 1000L
            style == "countdown" && spec.countdownAt > now ->
                spec.countdownAt - now
            else -> 0L
        }
        if (timeoutMs > 0) builder.setTimeoutAfter(timeoutMs)

        // The circular icon is cropped once and shared by the progress, inbox and standard
        // branches; the custom-view builders crop their own copies.
        val iconCircle = images.icon?.let(::cropToCircle)
        when (style) {
            "progress" -> {
                // Progress is out of 100 with negatives clamped to 0; onlyAlertOnce keeps repeated
                // updates from re-alerting.
                builder.setProgress(100, spec.progress.coerceAtLeast(0), false)
                builder.setOnlyAlertOnce(true)
                if (spec.body.isNotEmpty()) {
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(spec.body).setBigContentTitle(spec.title))
                }
                // The sub text repeats the clamped value, so progress -5 shows "0%".
                builder.setSubText("${spec.progress.coerceAtLeast(0)}%")
                iconCircle?.let { builder.setLargeIcon(it) }
            }
            "inbox" -> {
                val inbox = NotificationCompat.InboxStyle()
                    .setBigContentTitle(spec.title)
                spec.lines.forEach { inbox.addLine(it) }
                // the body becomes the summary only when there are lines
                if (spec.body.isNotEmpty() && spec.lines.isNotEmpty()) {
                    inbox.setSummaryText(spec.body)
                }
                // a body-only spec still gets the body as a line
                if (spec.lines.isEmpty() && spec.body.isNotEmpty()) {
                    inbox.addLine(spec.body)
                }
                builder
                    .setStyle(inbox)
                    .also {
                        // With lines but no body, the first line doubles as the collapsed content
                        // text; with a body, the content text was already set earlier. setNumber
                        // then reports the line count, 0 for a body-only spec.
                        if (spec.lines.isNotEmpty() && spec.body.isEmpty()) {
                            it.setContentText(spec.lines.first())
                        }
                    }
                    .setNumber(spec.lines.size)
                iconCircle?.let { builder.setLargeIcon(it) }
            }
            "minimal" -> {
                // Minimal keeps the platform look with a timestamp, and loadImages fetched no
                // images for it.
                builder.setShowWhen(true)
            }
            "standard" -> {
                if (spec.body.isNotEmpty()) {
                    builder.setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText(spec.body).setBigContentTitle(spec.title))
                }
                // without an icon, the image rides as a rounded large icon
                (iconCircle
                    ?: images.image?.let { cropRounded(it, 1f, dpToPx(ctx, 8f).toFloat()) })
                    ?.let { builder.setLargeIcon(it) }
            }
            else -> {
                // Banner, promo, countdown and any unrecognized style land here: the collapsed
                // view comes from buildExpandedViews and the expanded one from buildRemoteViews,
                // both given the same now.
                builder
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(buildExpandedViews(ctx, spec, images, intentFor, now))
                    .setCustomBigContentView(buildRemoteViews(ctx, spec, images, intentFor, now))
                if (style == "countdown") {
                    // the chronometer does the displaying
                    builder.setShowWhen(false)
                }
            }
        }
        // action row — promo: buttons from index 1 (the custom view carries
        // button 0); everyone else: every button
        for (i in promoIndices(spec)) {
            // Index i is forwarded so the PendingIntent factory can tell actions apart; icon 0
            // means the action has no icon.
            val b = spec.buttons[i]
            builder.addAction(0, b.label, intentFor(b.link.ifEmpty { spec.link }, i))
        }
        return builder
    }

    /** Group summary on the same channel variant as its children; only the
     *  children alert. */
    fun buildGroupSummary(
        ctx: Context,
        spec: PushSpec,
        smallIcon: Int,
        intentFor: (link: String, buttonIdx: Int) -> PendingIntent,
        channelPrefix: String = "appwright_push",
        sound: Sound? = null,
    ): NotificationCompat.Builder {
        // Same derivation as buildNotification, so the summary lands on the children's channel; a
        // channel first created here takes the default label, since none is passed.
        val channelId = channelId(spec, channelPrefix, sound)
        ensureChannel(ctx, channelId, channelPrefix, sound = sound)
        // The content intent gets an empty link and index -1, so it carries no target of its own.
        val b = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(spec.title)
            .setStyle(NotificationCompat.InboxStyle())
            .setGroup(spec.group)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .setContentIntent(intentFor("", -1))
        spec.accentColor?.let { b.setColor(it) }
        return b
    }

    /** Channel variant for the spec's quiet and sound flags. */
    fun channelId(spec: PushSpec, prefix: String, sound: Sound?): String {
        // Truth table: not silent with sound gives the bare prefix, not silent without sound
        // "_nosound", silent with sound "_quiet", silent without sound "_quiet_nosound".
        // ensureChannel keys its importance on these same four ids.
        if (!spec.isSilent && spec.hasSound) {
            return prefix
        }
        if (!spec.isSilent) {
            return prefix + "_nosound"
        }
        if (spec.hasSound) {
            return prefix + "_quiet"
        }
        return prefix + "_quiet_nosound"
    }

    /**
     * Collapsed custom view: title, body (or countdown text), banner stripe,
     * chronometer, promo button and a thumbnail.
     */
    fun buildExpandedViews(
        ctx: Context,
        spec: PushSpec,
        images: Images,
        intentFor: (link: String, buttonIdx: Int) -> PendingIntent,
        now: Long,
    ): RemoteViews {
        val cls = PushLayoutIds
        val rv = RemoteViews(ctx.packageName, cls.smallLayout)
        val style = spec.style
        val p = buildPalette(ctx, spec)
        val isBanner = style == "banner"
        rv.setTextViewText(cls.smallTitle, spec.title)
        // countdown's body is the countdown text when no body is authored
        val body = if (style == "countdown" && spec.body.isEmpty()) {
            countdownText(spec, now)
        } else {
            spec.body
        }
        // Collapsed body visibility depends only on font scale and the banner flag, not on the
        // layout's line counts.
        val showBody = NotificationLayout.showsCollapsedBody(
            ctx.resources.configuration.fontScale, isBanner,
        )
        if (body.isNotEmpty() && showBody) {
            rv.setTextViewText(cls.smallBody, body)
            rv.setViewVisibility(cls.smallBody, View.VISIBLE)
        }
        if (isBanner) {
            rv.setViewVisibility(cls.smallStripe, View.VISIBLE)
            rv.setInt(cls.smallStripe, "setColorFilter", p.fill!!)
            val pad = dpToPx(ctx, 10f)
            // Collapsed banner padding is 12dp left and right but 10dp top and bottom, tighter
            // than the expanded 12dp all round.
            rv.setViewPadding(cls.smallRoot, dpToPx(ctx, 12f), pad, dpToPx(ctx, 12f), pad)
            rv.setTextColor(cls.smallTitle, p.ink!!)
            rv.setTextColor(cls.smallBody, p.ink!!)
        }
        // isCountdownActive already checks the style, so a non-countdown spec never shows the
        // chronometer here.
        if (isCountdownActive(spec, now)) {
            rv.setViewVisibility(cls.smallChronometer, View.VISIBLE)
            setCountdown(rv, cls.smallChronometer, spec, now)
            p.timerColor?.let { rv.setTextColor(cls.smallChronometer, it) }
        }
        if (style == "promo" && spec.buttons.isNotEmpty()) {
            val b = spec.buttons[0]
            rv.setViewVisibility(cls.smallButton, View.VISIBLE)
            rv.setInt(cls.smallButtonBackground, "setColorFilter", p.accent)
            rv.setTextViewText(cls.smallButtonText, b.label)
            rv.setTextColor(cls.smallButtonText, ColorMath.inkOn(p.accent))
            rv.setOnClickPendingIntent(cls.smallButton, intentFor(b.link.ifEmpty { spec.link }, 0))
        }
        (images.image?.let { cropRounded(it, 1f, dpToPx(ctx, 8f).toFloat()) }
            ?: images.icon?.let(::cropToCircle))?.let {
            // The thumbnail prefers the image as an 8dp-rounded square over the circular icon, the
            // reverse of the standard style's large icon, and is capped at 40dp.
            rv.setViewVisibility(cls.smallIcon, View.VISIBLE)
            rv.setImageViewBitmap(cls.smallIcon, scaleDown(it, dpToPx(ctx, 40f)))
        }
        return rv
    }

    // -- helpers ------------------------------------------------------------

    /** Banner fill/ink pair (banner only), the accent and the timer color. */
    class Palette(
        val fill: Int?, val ink: Int?, val accent: Int, val timerColor: Int?,
    )

    /** Resolve the per-style palette against the current night mode. */
    fun buildPalette(ctx: Context, spec: PushSpec): Palette {
        /**
         * Without an accent color, a fixed default color is used for every style.
         */
        val accent = spec.accentColor ?: 0xFF1A73E8.toInt()
        val dark = isNightMode(ctx)
        if (spec.style == "banner") {
            // Banner uses the accent itself as fill, and the ink computed for that fill serves
            // both text and timer.
            val fill = accent
            val ink = ColorMath.inkOn(fill)
            return Palette(fill, ink, accent, ink)
        }
        /**
         * Other styles get no fill or ink; the timer color is the accent adjusted by accentOn
         * against the night-mode background constant or white.
         */
        return Palette(
            null, null, accent,
            ColorMath.accentOn(accent, if (dark) 0xFF202124.toInt() else 0xFFFFFFFF.toInt()),
        )
    }

    /** Indices of the buttons shown as actions; promo's first button lives
     *  in the custom view instead. */
    fun promoIndices(spec: PushSpec): List<Int> {
        // Example: promo with three buttons gives [1, 2]; any other style with three gives [0, 1,
        // 2]; no buttons gives an empty list.
        return spec.buttons.indices.filter { !(it == 0 && spec.style == "promo") }
    }

    fun isNightMode(ctx: Context): Boolean {
        // Only the night bits of uiMode are compared, so an undefined night mode counts as day.
        return (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    /** A live chronometer needs a future target; an already-passed countdown
        shows the "Happening now" text instead. */
    fun isCountdownActive(spec: PushSpec, now: Long): Boolean {
        return spec.style == "countdown" && spec.countdownAt > now
    }

    /** setChronometer wants an elapsed-realtime base; count down to the
        wall-clock countdownAt by offsetting now by the remaining delta. */
    fun setCountdown(rv: RemoteViews, id: Int, spec: PushSpec, now: Long) {
        // Example: a target 90000 ms after now with elapsedRealtime at 1000000 gives a base of
        // 1090000, so the count-down chronometer starts at 1:30.
        val remaining = spec.countdownAt - now
        rv.setChronometer(id, SystemClock.elapsedRealtime() + remaining, null, true)
        rv.setChronometerCountDown(id, true)
    }

    fun countdownText(spec: PushSpec, now: Long): String {
        if (spec.countdownAt > now) {
            // Medium date and short time in the default locale, prefixed with "until"; at or after
            // the target the fixed text is returned.
            return "until " + DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.SHORT,
            ).format(Date(spec.countdownAt))
        }
        return "Happening now"
    }

    fun dpToPx(ctx: Context, v: Float): Int {
        // applyDimension yields a float that toInt truncates, e.g. 10dp at density 2.625 is 26.25,
        // giving 26px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics,
        ).toInt()
    }

    /** Creates the channel variant once; the no-sound variants are muted. */
    fun ensureChannel(
        ctx: Context,
        channelId: String,
        prefix: String,
        label: String = "Notifications",
        sound: Sound? = null,
    ) {
        // Channels exist only from Android O on; earlier versions return without creating
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as is, so later changes to name, importance or sound for the
        // same id never reach it.
        if (manager.getNotificationChannel(channelId) != null) return
        // Mapping: bare prefix is high with sound, "_nosound" high and muted, "_quiet" default,
        // "_quiet_nosound" low and muted; any other id takes the plain label at high importance.
        val (name, importance, muted) = when (channelId) {
            prefix + "_nosound" ->
                Triple("$label (no sound)", NotificationManager.IMPORTANCE_HIGH, true)
            prefix + "_quiet" ->
                Triple("Quiet " + label.lowercase(Locale.ROOT), NotificationManager.IMPORTANCE_DEFAULT, false)
            prefix + "_quiet_nosound" ->
                Triple("Quiet " + label.lowercase(Locale.ROOT) + " (no sound)", NotificationManager.IMPORTANCE_LOW, true)
            else -> Triple(label, NotificationManager.IMPORTANCE_HIGH, false)
        }
        // always false as written: the id is compared with itself
        val sweepVariants = channelId != channelId && !muted
        val lowestExisting = if (sweepVariants) {
            manager.notificationChannels
                .filter { it.id == channelId || isSoundVariant(it.id, channelId) }
                .minOfOrNull { it.importance }
        } else {
            null
        }
        val channel = NotificationChannel(
            channelId, name,
            if (lowestExisting != null) minOf(lowestExisting, importance) else importance,
        )
        // Muted variants clear sound and vibration on the channel itself, because an app cannot
        // change them once the channel is created.
        if (muted) {
            channel.setSound(null, null)
            channel.enableVibration(false)
        } else if (sweepVariants) {
            sound!!
            throw NullPointerException()
        }
        manager.createNotificationChannel(channel)
        if (sweepVariants) {
            manager.notificationChannels
                .filter { it.id != channelId && isSoundVariant(it.id, channelId) }
                .forEach { runCatching { manager.deleteNotificationChannel(it.id) } }
        }
    }

    fun downloadBitmap(url: String, maxPx: Int): Bitmap? {
        return try {
            // The network read runs on the calling thread and can block for up to 8 s to connect
            // and 8 s per read.
            val http = URL(url).openConnection() as HttpURLConnection
            http.connectTimeout = 8000
            http.readTimeout = 8000
            http.instanceFollowRedirects = true
            // The 5242880-byte cap is first checked against the declared length; an unknown length
            // reads as -1 and passes, so the streaming count below enforces the same cap.
            if (http.contentLengthLong > 5_242_880L) {
                http.disconnect()
                return null
            }
            http.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16384)
                // total counts every byte read; passing the cap mid-stream returns null, and use
                // still closes the stream.
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    if (total > 5_242_880L) return null
                    out.write(buf, 0, n)
                }
                decodeSampled(out.toByteArray(), maxPx)
            }
        } catch (e: Exception) {
            // Any exception, such as a malformed URL, an HTTP error status or a failed read, ends
            // as null rather than propagating.
            null
        }
    }

    /** Image and icon for [spec]; minimal notifications load neither. */
    fun loadImages(spec: PushSpec): Images {
        // The two downloads run one after the other, sampled toward 900px and 256px; minimal
        // specs, or flags left off, skip the network entirely.
        return Images(
            if (spec.hasImage && spec.style != "minimal") downloadBitmap(spec.imageUrl, 900) else null,
            if (spec.hasIcon && spec.style != "minimal") downloadBitmap(spec.iconUrl, 256) else null,
        )
    }

    /** Whether [id] is [base] followed by "_s" and a sound hash. */
    fun isSoundVariant(id: String, base: String): Boolean {
        // The rest after base + "_s" must be exactly eight lowercase hex digits, since matches
        // needs a whole-string match; nine digits or uppercase fail.
        return id.startsWith(base + "_s") && soundHashPattern.matches(id.removePrefix(base + "_s"))
    }

    fun decodeSampled(bytes: ByteArray, maxPx: Int): Bitmap? {
        // This first pass only reads the dimensions into opts, without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        var sample = 1
        // Sample doubles while one more halving would still leave a side at or above maxPx.
        // Example: 3000x2000 with maxPx 900 gives 1500 >= 900, so sample becomes 2; then 750 and
        // 500 are both below, and the decode yields about 1500x1000.
        while (opts.outWidth / (sample * 2) >= maxPx || opts.outHeight / (sample * 2) >= maxPx) {
            sample *= 2
        }
        val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2)
    }

    /** Shader center-crop at [aspect] (w/h), corners rounded by [radiusPx]. */
    fun cropRounded(src: Bitmap, aspect: Float, radiusPx: Float): Bitmap {
        // Full width is tried first; if the height needed for the aspect exceeds the source,
        // height is pinned and width shrinks. Example: 1000x600 at 2.5625 gives 1000x390, while
        // 400x300 at 1 gives 300x300.
        var cropW = src.width
        var cropH = (cropW / aspect).toInt()
        if (cropH > src.height) {
            cropH = src.height
            cropW = (cropH * aspect).toInt()
        }
        // Keeps both sides at least 1, since createBitmap rejects a zero size from tiny sources or
        // extreme aspects.
        val cw = cropW.coerceAtLeast(1)
        val ch = cropH.coerceAtLeast(1)
        val out = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val m = Matrix().apply {
            // The shift centers the crop: 1000x600 cropped to 1000x390 moves the shader by 0 and
            // -105, and 400x300 cropped to 300x300 by -50 and 0.
            setTranslate(-(src.width - cw) / 2f, -(src.height - ch) / 2f)
        }
        shader.setLocalMatrix(m)
        paint.shader = shader
        // Drawing one rounded rectangle through the shader crops and rounds in a single pass.
        Canvas(out).drawRoundRect(RectF(0f, 0f, cw.toFloat(), ch.toFloat()),
            radiusPx, radiusPx, paint)
        return out
    }

    fun cropToCircle(src: Bitmap): Bitmap {
        // The radius is half the shorter side, which is half the square crop, so the rounded
        // rectangle becomes a circle.
        return cropRounded(src, 1f, minOf(src.width, src.height) / 2f)
    }

    /** Scales [bmp] down so its longer side is at most [maxPx]. */
    fun scaleDown(bmp: Bitmap, maxPx: Int): Bitmap {
        val m = maxOf(bmp.width, bmp.height)
        // A bitmap already within the cap, or a non-positive cap, comes back as the same instance.
        if (m <= maxPx || maxPx <= 0) return bmp
        // Example: 900x600 with maxPx 360 gives a ratio of 0.4 and a filtered 360x240 result.
        val ratio = maxPx.toFloat() / m
        return Bitmap.createScaledBitmap(
            bmp, (bmp.width * ratio).toInt().coerceAtLeast(1),
            (bmp.height * ratio).toInt().coerceAtLeast(1), true)
    }
}
