/*
 * Exports an HTML string in two ways: to the clipboard and to a document Uri. copy returns early
 * on null or empty input, then asks parts how to slice the page. A single slice goes straight to
 * the clipboard through putClip. Larger pages get a dialog with one button per slice, and each
 * button copies its slice on click. write runs the file output on the IO dispatcher inside the
 * caller's scope and then shows a toast, while kb supplies the KiB figures and fileName stands
 * apart from both actions.
 */
package com.dorletec.generator.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.core.ResourceIds
import app.core.ThemeRes
import kotlinx.coroutines.Dispatchers
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.DsToast
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * HTML page export actions: copy the page to the clipboard (split into
 * parts for large pages) and write it to a document [Uri].
 */
object HtmlPageExport {

    /** Largest single clipboard payload (chars) before copy shows part buttons. */
    const val CLIP_PART_CHARS = 200_000

    /**
     * Whole KiB of the default-charset bytes, rounded down but never below 1: a 500-byte page
     * reports 1 and a 3000-byte page reports 2.
     */
    internal fun kb(s: String) = maxOf(1, s.toByteArray().size / 1024)

    /**
     * Returns false only after showing the failure toast, so callers show their success toast only
     * when the clip was actually set.
     */
    private fun putClip(activity: Activity, text: String): Boolean {
        return try {
            val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("HTML", text))
            true
        } catch (e: Exception) {
            DsToast.show(activity, activity.getString(ResourceIds.copyFailed, e.message ?: e.javaClass.simpleName), Toast.LENGTH_LONG)
            false
        }
    }

    /**
     * Copy [html] to the clipboard. Pages longer than [CLIP_PART_CHARS]
     * are split into slices, with one copy button each in a dialog.
     */
    fun copy(activity: Activity, html: String?) {
        if (html.isNullOrEmpty()) {
            DsToast.show(activity, activity.getString(ResourceIds.nothingToCopy), Toast.LENGTH_SHORT); return
        }
        // parts returns a single element exactly when html.length is at most CLIP_PART_CHARS, so
        // only larger pages reach the dialog below.
        val parts = parts(html)
        if (parts.size == 1) {
            if (putClip(activity, html)) {
                DsToast.show(activity, activity.getString(ResourceIds.copiedKb, kb(html)), Toast.LENGTH_SHORT)
            }
            return
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.sm, Space.lg, 0)
        }
        box.addView(TextView(activity).apply {
            text = activity.getString(ResourceIds.copyPartsMessage, kb(html), parts.size)
            textSize = 14f
            setTextColor(Tokens.onSurfaceVariant(activity))
            setPadding(0, 0, 0, Space.sm)
        })
        // Each button captures its own slice s and index i, and every click replaces the whole
        // clipboard, so the user copies and pastes the parts one at a time in order.
        parts.forEachIndexed { i, s ->
            box.addView(Components.button(
                activity,
                activity.getString(ResourceIds.copyPartButton, i + 1, parts.size),
                Components.ButtonStyle.Outline
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = Space.sm }
                setOnClickListener {
                    if (putClip(activity, s)) {
                        DsToast.show(
                            activity,
                            activity.getString(ResourceIds.partCopied, i + 1, parts.size),
                            Toast.LENGTH_SHORT
                        )
                    }
                }
            })
        }
        // The positive button has a null listener, so it only closes the dialog.
        AlertDialog.Builder(activity, ThemeRes.dialogTheme)
            .setTitle(activity.getString(ResourceIds.copyPartsTitle))
            .setView(box)
            .setPositiveButton(activity.getString(ResourceIds.dismissButton), null)
            .show()
    }

    /** File name derived from the app name with extension [ext], or `index` when nothing usable is left. */
    fun fileName(appName: String?, ext: String = "html"): String {
        // Example: "  My:App / v2 " trims to "My:App / v2", loses ':' and '/' to become "MyApp
        // v2", then collapses to "MyApp v2", giving "MyApp v2.html". The 60-char cut comes before
        // the last trim, so a space left at the cut is removed.
        val base = (appName ?: "")
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "")
            .replace(Regex("\\s+"), " ")
            .take(60)
            .trim()
        return if (base.isEmpty()) "index.$ext" else "$base.$ext"
    }

    /** Slice [html] into clipboard-sized parts of at most [max] chars, never splitting a surrogate pair. */
    fun parts(html: String, max: Int = CLIP_PART_CHARS): List<String> {
        // With max of 1, a high surrogate at i would step end back to i and the loop would never
        // advance; 2 or more always leaves at least one char per slice.
        require(max >= 2)
        if (html.length <= max) return listOf(html)
        val out = ArrayList<String>()
        var i = 0
        while (i < html.length) {
            // Example with max 4 and "abc😀de" (length 7, high surrogate at index 3): end 4 steps
            // back to 3, giving "abc", then "😀de".
            var end = minOf(i + max, html.length)
            // Never split a surrogate pair across parts.
            if (end < html.length && Character.isHighSurrogate(html[end - 1])) end--
            out.add(html.substring(i, end))
            i = end
        }
        return out
    }

    /** Write [html] to [uri] in [scope] and toast the result. */
    fun write(activity: Activity, scope: CoroutineScope, uri: Uri, html: String) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates any existing content, use closes the stream, and a null
                    // stream becomes an IOException so it reaches the failure toast.
                    activity.contentResolver.openOutputStream(uri, "wt")
                        ?.use { it.write(html.toByteArray()) }
                        ?: throw IOException("the file could not be opened")
                }
                // Runs after withContext returns, back on the scope's own dispatcher.
                DsToast.show(activity, activity.getString(ResourceIds.savedKb, kb(html)), Toast.LENGTH_SHORT)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DsToast.show(
                    activity,
                    activity.getString(ResourceIds.saveFailed, e.message ?: e.javaClass.simpleName),
                    Toast.LENGTH_LONG
                )
            }
        }
    }
}
