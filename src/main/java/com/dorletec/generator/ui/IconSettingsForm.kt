/*
 * Builds an app-icon picker row inside a caller's LinearLayout and hands back a Controls object
 * that tracks the icon chosen during this session. addTo adds the label and the row of views, then
 * creates Controls with the icon URI already in the config and draws it in the preview. The choose
 * button only calls onChange, so the caller must launch its own picker and pass the result to
 * Controls.onPicked. onPicked copies the image into internal storage through persist, shows it,
 * and stores its file URI, which applyTo later merges into an ApkConfig.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorletec.generator.ApkConfig
import com.dorletec.generator.R
import java.io.File

/**
 * Self-contained app icon block: a preview thumbnail with a pick button.
 * The picked image is persisted into internal storage (path stored as a
 * file:// URI).
 */
object IconSettingsForm {

    private const val DIR = "project_icons"
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes; persist rejects anything larger than this and also
     * rejects empty input.
     */
    private const val MAX_BYTES = 12 * 1024 * 1024 // 12 MB icon ceiling

    class Controls(
        private val preview: ImageView,
        private val status: TextView,
        private val original: String?
    ) {
        /**
         * Stays null until onPicked succeeds, and no method resets it afterwards.
         */
        private var picked: String? = null

        /** The live config, with the picked icon merged in. */
        fun applyTo(config: ApkConfig): ApkConfig =
            picked?.let { config.copy(customIconUri = it) } ?: config

        /**
         * Becomes true after any successful pick, even when the stored file is the same as the
         * original icon.
         */
        val hasChange: Boolean get() = picked != null

        fun onPicked(context: Context, source: Uri, projectId: String) {
            // persist runs first and throws on failure, so picked, the preview and the status stay
            // unchanged when the copy fails; the caller has to catch the exception.
            val stored = persist(context, source, projectId)
            picked = stored
            render(context, preview, stored)
            status.text = context.getString(R.string.icon_selected)
            status.setTextColor(Color.parseColor("#2E7D32"))
        }

        internal fun renderInitial(context: Context) {
            // A null or empty original leaves the placeholder glyph in place.
            original?.takeIf { it.isNotEmpty() }?.let { render(context, preview, it) }
        }
    }

    fun addTo(
        context: Context,
        parent: LinearLayout,
        config: ApkConfig,
        dark: Boolean,
        onChange: () -> Unit
    ): Controls {
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels by truncation; at density 2.75, dp(12) is 33.
        fun dp(v: Int) = (v * density).toInt()

        // Section label
        parent.addView(TextView(context).apply {
            text = context.getString(R.string.app_icon)
            textSize = 13f
            setTextColor(Color.parseColor(if (dark) "#BBBBBB" else "#555555"))
            setPadding(0, dp(16), 0, dp(4))
        })

        val preview = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(56), dp(56)).apply {
                marginEnd = dp(12)
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor(if (dark) "#2A2A2A" else "#F1F3F6"))
                cornerRadius = dp(12).toFloat()
                setStroke(1, Color.parseColor(if (dark) "#444444" else "#DDE1E7"))
            }
            // Default placeholder glyph until an icon is chosen.
            setImageResource(R.drawable.ic_launcher_foreground)
            setColorFilter(
                if (dark) Color.parseColor("#888888") else Color.parseColor("#9AA0A6")
            )
            // This padding insets the placeholder glyph; render removes it and the tint once a
            // real bitmap is decoded.
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }

        val status = TextView(context).apply {
            // The status text shows "current" only when the config already holds a non-empty icon
            // URI.
            text = if (!config.customIconUri.isNullOrEmpty()) {
                context.getString(R.string.icon_current)
            } else {
                context.getString(R.string.icon_tap_hint)
            }
            textSize = 12f
            setTextColor(Color.parseColor(if (dark) "#AAAAAA" else "#666666"))
        }

        val choose = TextView(context).apply {
            text = context.getString(R.string.choose_icon)
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(9), dp(16), dp(9))
            setTextColor(Color.WHITE)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#4F46E5"))
                cornerRadius = dp(8).toFloat()
            }
            isClickable = true
            // The click only notifies the caller; nothing here opens a picker.
            setOnClickListener { onChange() }
        }

        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(preview)
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all the space between the
                // preview and the button.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                addView(status)
                addView(TextView(context).apply {
                    text = context.getString(R.string.icon_hint)
                    textSize = 11f
                    setTextColor(Color.parseColor("#888888"))
                    setPadding(0, dp(2), 0, 0)
                })
            })
            addView(choose)
        }
        parent.addView(row)

        // renderInitial runs after construction so an existing icon replaces the placeholder
        // straight away.
        return Controls(preview, status, config.customIconUri).also {
            it.renderInitial(context)
        }
    }

    /**
     * Copies the picked image into internal storage under a per-project name
     * and returns a `file://` URI string for it. Throws on I/O failure or
     * invalid image.
     */
    fun persist(context: Context, source: Uri, projectId: String): String {
        // The whole stream is read into memory before the size check runs; a null stream is
        // reported as a save failure.
        val bytes = context.contentResolver.openInputStream(source)?.use {
            it.readBytes()
        } ?: throw IllegalStateException(context.getString(R.string.icon_save_failed))

        if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
            throw IllegalStateException(context.getString(R.string.icon_size_invalid))
        }

        // Validate that we can actually decode a bitmap from these bytes.
        val bounds = android.graphics.BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // Only the header is decoded, so undecodable bytes leave the bounds non-positive and are
        // rejected below.
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalStateException(context.getString(R.string.icon_invalid))
        }

        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        // Each key is the first 16 hex characters of a SHA-256 hash, so the same image for the
        // same project always gets the same file name.
        val projectKey = sha(projectId.toByteArray()).take(16)
        val contentKey = sha(bytes).take(16)
        val target = File(dir, "icon_${projectKey}_${contentKey}.img")
        val tmp = File(dir, "${target.name}.part")
        // Writing to a .part file and then renaming it means the target name only appears once all
        // the bytes are written.
        tmp.writeBytes(bytes)

        // The old file is deleted first because File.renameTo onto an existing file is platform
        // dependent.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IllegalStateException(context.getString(R.string.icon_save_failed))
        }

        // Sweep stale icons for this project.
        dir.listFiles()
            ?.filter { it.name.startsWith("icon_${projectKey}_") && it.name != target.name }
            ?.forEach { it.delete() }

        // After the sweep, this file is the only icon_<projectKey>_ entry left in the directory.
        return Uri.fromFile(target).toString()
    }

    /**
     * Opens the URI twice: once for the bounds and once for a downsampled decode.
     */
    private fun render(context: Context, view: ImageView, uriString: String) {
        try {
            val uri = Uri.parse(uriString)
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, opts)
            }
            val target = 256
            var scale = 1
            // Doubles the scale until both sides fit in 256. For 1024x768 the scale goes 1, 2, 4,
            // and stops at 256x192. If the bounds decode failed, the sizes are -1 and the scale
            // stays 1.
            while (opts.outWidth / scale > target || opts.outHeight / scale > target) scale *= 2
            val sampled = android.graphics.BitmapFactory.Options().apply { inSampleSize = scale }
            val bmp = context.contentResolver.openInputStream(uri)?.use {
                android.graphics.BitmapFactory.decodeStream(it, null, sampled)
            }
            if (bmp != null) {
                view.clearColorFilter()
                view.setPadding(0, 0, 0, 0)
                view.setImageBitmap(bmp)
                view.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } catch (_: Exception) {
            // Leave the placeholder glyph if the old file was cleaned up.
        }
    }

    private fun sha(bytes: ByteArray): String {
        val d = java.security.MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, which gives a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }
}
