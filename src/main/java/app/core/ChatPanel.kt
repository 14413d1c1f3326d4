package app.core

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The agent's transcript inside the AI studio's chat: one row per reply, note, tool call and tool
 * result, appended to [container] (the studio's chat list). Each turn starts with a header row.
 */
class ChatPanel(private val container: LinearLayout) {

    private val context: Context get() = container.context

    private fun row(text: String, color: Int, bold: Boolean = false, mono: Boolean = false): TextView {
        val pad = (8 * context.resources.displayMetrics.density).toInt()
        val tv = TextView(context).apply {
            this.text = text
            setTextColor(color)
            textSize = if (mono) 12f else 14f
            typeface = when {
                mono -> Typeface.MONOSPACE
                bold -> Typeface.DEFAULT_BOLD
                else -> Typeface.DEFAULT
            }
            setPadding(pad, pad / 2, pad, pad / 2)
            setTextIsSelectable(true)
        }
        container.addView(tv)
        return tv
    }

    /** A new agent turn begins. */
    fun startTurn() { row("• Working…", 0xFF6B7280.toInt(), bold = true) }

    /** The model's reply text. */
    fun addReply(text: String) { row(text, 0xFF111827.toInt()) }

    /** A status line (done summary, stop reason). */
    fun addNote(text: String) { row(text, 0xFF4B5563.toInt(), bold = true) }

    /** A plain message (errors, cancellation). */
    fun addMessage(text: String) { row(text, 0xFFB91C1C.toInt()) }

    fun addToolCall(name: String, description: String) { row("▸ ${description.ifBlank { name }}", 0xFF4F46E5.toInt(), mono = true) }

    /** A tool's result, cut to its first lines. */
    fun addToolResult(name: String, result: String) {
        val shown = result.lineSequence().take(6).joinToString("\n").take(400)
        row("  $name → $shown", 0xFF6B7280.toInt(), mono = true)
    }

    fun showSuccess(text: String) { row("✓ $text", 0xFF15803D.toInt(), bold = true) }

    fun showFailure(text: String) { row("✗ $text", 0xFFB91C1C.toInt(), bold = true) }

    fun showMessage(text: String) = addMessage(text)
}
