/*
 * Shows the source of one template pack so it can be read, copied and shared. onCreate opens the
 * template by id, holds its TemplateFiles for the activity's lifetime and releases them in
 * onDestroy, then builds the view tree once. On an IO dispatcher it lists the files, adds one
 * tappable row per entry and shows the first, then scans the files that TemplateGuide.readsFile
 * accepts for app features. Tapping a row loads that file into a Loaded that render draws and
 * keeps as shown; copy and share act on that kept file. Each coroutine checks isFinishing and
 * isDestroyed before touching views.
 */
package com.dorletec.generator.ui.templates

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.AppType
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Radius
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import com.dorletec.generator.ui.design.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.InputStream

/**
 * The code of one template (extra [TemplatePreviewActivity.EXTRA_TEMPLATE_ID]): its files in
 * [TemplateCode.ordered] order, the chosen file highlighted with line numbers (images shown,
 * binaries named), copy and share of that file, and the app features its code uses
 * ([TemplateGuide.scan]).
 */
class TemplateCodeActivity : AppCompatActivity() {

    /** One listed file: its path in the pack, its size in bytes and how it is shown. */
    data class Entry(val path: String, val size: Long, val type: TemplateCode.FileType)

    /** A file read for display: decoded [source] and its [text] with rows and spans, or an [image]; all null for a binary. */
    class Loaded(
        val entry: Entry,
        val source: String?,
        val text: String?,
        val rows: TemplateCode.Rows?,
        val spans: TemplateCode.Spans?,
        val image: Bitmap?,
    )

    /**
     * Set in onCreate before buildUi, which reads info.title for the top bar, so that order must
     * hold.
     */
    lateinit var info: TemplateInfo
    /**
     * Null before opening and after onDestroy; openFile uses !!, so a read after onDestroy throws
     * NullPointerException.
     */
    var files: TemplateFiles? = null

    private lateinit var fileList: LinearLayout
    private lateinit var guideList: LinearLayout
    private lateinit var fileTitle: TextView
    private lateinit var lineNumbers: TextView
    private lateinit var codeText: TextView
    private lateinit var imageView: ImageView
    /**
     * The last Loaded passed to render; while it is null, copy and share return without doing
     * anything.
     */
    private var shown: Loaded? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives null through ?.let, the same result as an id that open cannot
        // resolve.
        val opened = intent.getStringExtra(TemplatePreviewActivity.EXTRA_TEMPLATE_ID)
            ?.let { TemplatePreviewWebView.open(this, it) }
        // Returning here keeps buildUi from running while info is still uninitialized.
        if (opened == null) {
            Toast.makeText(this, getString(R.string.templates_preview_open_failed), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        info = opened.first
        files = opened.second
        // Paired with the release call in onDestroy.
        TemplateSource.hold(opened.second)
        // The content view must exist before the coroutine below, which writes to fileTitle and
        // fileList.
        setContentView(buildUi())

        lifecycleScope.launch {
            val listed = withContext(Dispatchers.IO) { loadListResult(this@TemplateCodeActivity) }
            // The activity may have finished while the IO work ran, and its views are then no
            // longer shown.
            if (isFinishing || isDestroyed) return@launch
            // On failure the title shows the error, and getOrNull on the next line ends the
            // coroutine.
            listed.onFailure { fileTitle.text = getString(R.string.tpl_code_load_failed) }
            val entries = listed.getOrNull() ?: return@launch
            entries.forEach { fileList.addView(fileRow(it)) }
            // An empty list shows no file, so the title stays blank and shown stays null.
            entries.firstOrNull()?.let(::show)
            // The guide scan starts only after the list and the first file are on screen, so they
            // do not wait for it.
            val uses = withContext(Dispatchers.IO) {
                showGuideUses(entries.filter { TemplateGuide.readsFile(it.path) }, this@TemplateCodeActivity)
            }
            // A failed scan is dropped, leaving the uses section empty without the "none" caption.
            if (!isFinishing && !isDestroyed) uses.onSuccess(::renderGuide)
        }
    }

    override fun onDestroy() {
        files?.let(TemplateSource::release)
        files = null
        super.onDestroy()
    }

    /** Opens one of the pack's files, shared modules included. */
    fun openFile(path: String): InputStream = files!!.open(path)

    /**
     * Counts bytes by reading the whole stream in 16 KiB chunks; a 40,000-byte file reads 16384,
     * 16384 and 7232, then -1, for a total of 40000.
     */
    fun fileSize(path: String): Long = openFile(path).use { input ->
        val buf = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
        }
        total
    }

    /**
     * Reads the whole file into memory first; an image whose bytes BitmapFactory cannot decode
     * gives a null bitmap and renders as a binary file.
     */
    fun load(entry: Entry): Loaded {
        val bytes = openFile(entry.path).use { it.readBytes() }
        if (entry.type.kind == TemplateCode.Kind.IMAGE) {
            return Loaded(entry, null, null, null, null, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        }
        // Files of a kind other than TEXT, and text that decodeText returns null for, give an
        // all-null Loaded that render labels as binary.
        val source = (if (entry.type.kind == TemplateCode.Kind.TEXT) TemplateCode.decodeText(bytes) else null)
            ?: return Loaded(entry, null, null, null, null, null)
        // source keeps the decoded text for copy and share, while rows and spans hold offsets into
        // the display text.
        val text = TemplateCode.displayText(source)
        return Loaded(entry, source, text, TemplateCode.rows(text), TemplateCode.tokenize(text, entry.type.lang), null)
    }

    // ---- UI ----------------------------------------------------------------------------------

    private fun buildUi(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Tokens.background(context))
        addView(Components.topBar(this@TemplateCodeActivity, info.title) { finish() })

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Space.lg, Space.sm, Space.lg, Space.lg)
        }
        column.addView(Components.sectionHeader(context, getString(R.string.tpl_code_files)))
        fileList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(fileList)

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, Space.md, 0, Space.sm)
        }
        fileTitle = TextView(context).apply {
            AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(context))
        }
        // Zero width with weight 1 gives the title all space the two buttons leave.
        header.addView(fileTitle, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Components.button(context, getString(R.string.tpl_code_copy), Components.ButtonStyle.Outline).apply {
            setOnClickListener { copy() }
        })
        header.addView(Components.button(context, getString(R.string.tpl_code_share), Components.ButtonStyle.Outline).apply {
            setOnClickListener { share() }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginStart = Space.sm
        })
        column.addView(header)

        // Both columns come from codeTextView with the same monospace size, so row n of the
        // numbers lines up with row n of the code.
        lineNumbers = codeTextView(Tokens.onSurfaceVariant(context)).apply {
            gravity = android.view.Gravity.END
            setPadding(0, 0, Space.sm, 0)
        }
        codeText = codeTextView(Tokens.onSurface(context)).apply { setTextIsSelectable(true) }
        val code = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(lineNumbers)
            addView(codeText)
        }
        column.addView(HorizontalScrollView(context).apply {
            background = Components.surface(context, Tokens.surface(context), Radius.md, Tokens.outline(context))
            setPadding(Space.sm, Space.sm, Space.sm, Space.sm)
            addView(code)
        })
        // Stays hidden until render receives an image.
        imageView = ImageView(context).apply {
            adjustViewBounds = true
            visibility = View.GONE
        }
        column.addView(imageView)

        column.addView(Components.sectionHeader(context, getString(R.string.tpl_code_uses)))
        guideList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(guideList)

        // Height 0 with weight 1 fills the space below the top bar; the column scrolls vertically
        // and the code block horizontally.
        addView(ScrollView(context).apply { addView(column) }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
    }

    private fun codeTextView(color: Int) = TextView(this).apply {
        typeface = Typeface.MONOSPACE
        textSize = 12f
        setTextColor(color)
        // Rows do not wrap, so each row stays one visual line beside its number.
        setHorizontallyScrolling(true)
    }

    private fun fileRow(entry: Entry): View = TextView(this).apply {
        text = getString(R.string.tpl_code_file_row, entry.path, Formatter.formatShortFileSize(context, entry.size))
        AppType.apply(this, AppType.Role.Body, Tokens.onSurface(context))
        setPadding(0, dp(6), 0, dp(6))
        isClickable = true
        // Each tap launches its own load, and whichever finishes last is the one rendered.
        setOnClickListener { show(entry) }
    }

    private fun show(entry: Entry) {
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { showFileResult(this@TemplateCodeActivity, entry) }
            if (isFinishing || isDestroyed) return@launch
            // On failure the previously shown file stays on screen.
            loaded.onSuccess(::render)
                .onFailure { Toast.makeText(this@TemplateCodeActivity, getString(R.string.tpl_code_file_failed), Toast.LENGTH_SHORT).show() }
        }
    }

    /** Puts [loaded] on screen: numbered, highlighted rows for text, the picture for an image. */
    private fun render(loaded: Loaded) {
        // Set first so that copy and share target this file.
        shown = loaded
        fileTitle.text = loaded.entry.path
        // A null bitmap clears the picture of the previous file.
        imageView.setImageBitmap(loaded.image)
        imageView.visibility = if (loaded.image != null) View.VISIBLE else View.GONE
        val text = loaded.text
        val rows = loaded.rows
        // Images and binaries have no rows, so both text columns are cleared; only a binary gets
        // the label.
        if (text == null || rows == null) {
            lineNumbers.text = ""
            codeText.text = if (loaded.image != null) "" else getString(R.string.tpl_code_binary)
            return
        }
        val code = SpannableStringBuilder()
        val numbers = StringBuilder()
        val spans = loaded.spans
        for (i in 0 until rows.size) {
            val start = rows.starts[i]
            val end = rows.ends[i]
            // Each row is a slice of text, so code offsets differ from text offsets; at is where
            // this row begins in code.
            val at = code.length
            code.append(text, start, end)
            if (spans != null) {
                // The loop stops at the first span starting at or after end, so spans must be
                // ordered by start. Each span is clipped to the row and shifted: with a row of
                // text 50..70 placed at 40, a span of 45..55 becomes 40..45 in code. A span
                // crossing rows is split into one piece per row.
                var k = spans.firstEndingAfter(start)
                while (k < spans.size && spans.starts[k] < end) {
                    code.setSpan(
                        ForegroundColorSpan(tokenColor(spans.type(k))),
                        maxOf(spans.starts[k], start) - start + at,
                        minOf(spans.ends[k], end) - start + at,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                    k++
                }
            }
            // Continuation chunks of a long line carry no number.
            if (rows.lineNumbers[i] > 0) numbers.append(rows.lineNumbers[i])
            // Both builders get a newline between rows but none after the last, so both have
            // rows.size lines and stay aligned even where a number is left out.
            if (i < rows.size - 1) {
                code.append('\n')
                numbers.append('\n')
            }
        }
        lineNumbers.text = numbers
        codeText.text = code
    }

    /**
     * The when has no else, so a new Tok value needs a colour here before it compiles; the colours
     * are fixed RGB, not theme tokens.
     */
    private fun tokenColor(tok: TemplateCode.Tok): Int = when (tok) {
        TemplateCode.Tok.COMMENT -> Color.rgb(100, 116, 139)
        TemplateCode.Tok.STRING -> Color.rgb(22, 163, 74)
        TemplateCode.Tok.KEYWORD -> Color.rgb(124, 58, 237)
        TemplateCode.Tok.NUMBER -> Color.rgb(217, 119, 6)
        TemplateCode.Tok.TAG -> Color.rgb(37, 99, 235)
        TemplateCode.Tok.ATTR -> Color.rgb(8, 145, 178)
    }

    private fun renderGuide(uses: List<TemplateGuide.Use>) {
        // Clearing first lets a later call replace the list instead of adding to it.
        guideList.removeAllViews()
        if (uses.isEmpty()) {
            guideList.addView(caption(getString(R.string.tpl_code_uses_none)))
            return
        }
        for (use in uses) {
            // of returns two string resource ids, the title and the description, both resolved
            // with getString.
            val (title, desc) = TemplateGuideText.of(use.bridge)
            guideList.addView(TextView(this).apply {
                text = getString(title)
                AppType.apply(this, AppType.Role.TitleS, Tokens.onSurface(context))
                setPadding(0, Space.sm, 0, 0)
            })
            guideList.addView(TextView(this).apply {
                text = getString(desc)
                AppType.apply(this, AppType.Role.Body, Tokens.onSurfaceVariant(context))
            })
            // One caption per feature lists every hit as path and line, joined with " · ".
            guideList.addView(caption(use.hits.joinToString(" · ") { getString(R.string.tpl_code_hit, it.path, it.line) }))
        }
    }

    private fun caption(text: String) = TextView(this).apply {
        this.text = text
        AppType.apply(this, AppType.Role.Caption, Tokens.onSurfaceVariant(context))
    }

    // ---- copy and share ----------------------------------------------------------------------

    private fun copy() {
        val loaded = shown ?: return
        // Images and binaries have no source, so there is nothing to put on the clipboard.
        val source = loaded.source ?: return toast(R.string.tpl_code_binary)
        // copyCheck gets both the file's byte size and the decoded text length; CONFIRM asks
        // first, showing the size, and TOO_BIG only shows a toast.
        when (TemplateCode.copyCheck(loaded.entry.size, source.length)) {
            TemplateCode.CopyCheck.DIRECT -> putOnClipboard(loaded.entry.path, source)
            TemplateCode.CopyCheck.CONFIRM -> AlertDialog.Builder(this)
                .setMessage(getString(R.string.tpl_code_copy_confirm, Formatter.formatShortFileSize(this, loaded.entry.size)))
                .setPositiveButton(getString(R.string.tpl_code_copy)) { _, _ -> putOnClipboard(loaded.entry.path, source) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            TemplateCode.CopyCheck.TOO_BIG -> toast(R.string.tpl_code_too_big)
        }
    }

    private fun putOnClipboard(label: String, text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        toast(R.string.tpl_code_copied)
    }

    /** Shares the shown file: as text when it is small enough, else as a file copied to the cache. */
    private fun share() {
        val loaded = shown ?: return
        val source = loaded.source
        // Text is sent inline only when shareAsText accepts its length; larger text, images and
        // binaries go as a file.
        if (source != null && TemplateCode.shareAsText(source.length)) {
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, loaded.entry.path)
                .putExtra(Intent.EXTRA_TEXT, source), null))
            return
        }
        lifecycleScope.launch {
            val uri = withContext(Dispatchers.IO) {
                copiedShareFile(this@TemplateCodeActivity, loaded.entry).mapCatching {
                    // getUriForFile throws when the file is not under a path configured for that
                    // provider authority; mapCatching turns that into a failure, which shows the
                    // share-failed toast.
                    FileProvider.getUriForFile(this@TemplateCodeActivity, "$packageName.fileprovider", it)
                }
            }
            if (isFinishing || isDestroyed) return@launch
            uri.onSuccess {
                // An unknown extension falls back to application/octet-stream; the read grant lets
                // the receiving app open the content URI.
                val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(TemplateCode.extension(loaded.entry.path))
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(type ?: "application/octet-stream")
                    .putExtra(Intent.EXTRA_STREAM, it)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
            }.onFailure { toast(R.string.tpl_code_share_failed) }
        }
    }

    /**
     * Returns Unit, so copy can write return toast(...) in one expression.
     */
    private fun toast(res: Int) = Toast.makeText(this, getString(res), Toast.LENGTH_SHORT).show()
}
