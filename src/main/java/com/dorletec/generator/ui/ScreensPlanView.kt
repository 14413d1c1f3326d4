/*
 * Builds a themed, horizontally scrolling row of wireframe cards, one per planned screen, and
 * collects one optional note per screen. Colours are resolved once at construction, from the
 * palette where its entries parse and from light or dark fallbacks otherwise. Tapping a card or a
 * note's edit icon opens editNote, which writes into the comments map. Every change then goes
 * through refreshNotes, which rebuilds the note list, card dots and revise button from that map.
 * The revise button hands a copy of all notes to onRevise in one call.
 */
package com.dorletec.generator.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.core.ColorMath
import app.core.ScreenPlanParser
import java.util.LinkedHashMap

/**
 * The screens plan, drawn as a horizontally scrolling row of cards. Each card
 * is a themed wireframe; tap a card to leave a per-screen comment, then send the
 * batch back for one combined revision. The plan themes itself from the given
 * palette, falling back to defaults.
 */
class ScreensPlanView(
    context: Context,
    private val screens: List<ScreenPlanParser.Screen>,
    palette: ScreenPlanParser.Palette? = null,
    private val onRevise: (LinkedHashMap<String, String>) -> Unit,
) : LinearLayout(context) {

    // Palette hexes parsed to nullable ints; every colour is the given one, else a fallback.
    private val dark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    /**
     * hex returns null for a missing or unparseable entry, so each palette colour falls back on
     * its own rather than discarding the whole palette.
     */
    private val pBg: Int? = hex(palette?.bg)
    private val pSurface: Int? = hex(palette?.surface)
    private val pInk: Int? = hex(palette?.ink)
    private val pAccent: Int? = hex(palette?.accent)
    /**
     * True when at least one of the four entries parsed; it only picks which hint string is shown
     * below the title.
     */
    private val themed: Boolean = pBg != null || pSurface != null || pInk != null || pAccent != null

    private val cArea: Int = pBg ?: Color.parseColor(if (dark) "#15151F" else "#F7F6FC")
    private val cCard: Int = pSurface ?: Color.parseColor(if (dark) "#22222F" else "#FFFFFF")
    private val cAccent: Int = pAccent ?: Color.parseColor("#7C4DFF")
    private val cText: Int = pInk ?: Color.parseColor(if (dark) "#ECECF6" else "#1E1B2E")
    /**
     * These derived colours keep the ink or accent RGB and replace its alpha, e.g. ink 0xFF112233
     * gives a border of 0x30112233 (48 = 0x30).
     */
    private val cBorder: Int = pInk?.let { alpha(it, 48) } ?: Color.parseColor(if (dark) "#34344A" else "#E3E0F3")
    private val cAccentBg: Int = pAccent?.let { alpha(it, 46) } ?: Color.parseColor(if (dark) "#2C2547" else "#EBE7FB")
    private val cBlock: Int = pInk?.let { alpha(it, 24) } ?: Color.parseColor(if (dark) "#2E2E40" else "#E9E7F3")
    private val cMuted: Int = pInk?.let { alpha(it, 160) } ?: Color.parseColor(if (dark) "#9C9CB8" else "#6B6880")
    /**
     * Decided from the resolved accent, palette or fallback, so button labels contrast with
     * whichever accent is in use: above 0.55 luminance they are dark, otherwise white.
     */
    private val cOnAccent: Int = if (ColorMath.luminance(cAccent) > 0.55) Color.parseColor("#1A1A24") else Color.WHITE

    /**
     * Insertion order decides the order of note rows and of the map passed to onRevise; re-saving
     * an existing screen keeps its place, while removing and adding it again moves it to the end.
     */
    private val comments = LinkedHashMap<String, String>() // screen name -> note
    /**
     * Keyed by screen name, so screens sharing a name share one comment and only the last such
     * card's dot is tracked.
     */
    private val cardDots = HashMap<String, TextView>()     // screen name -> note indicator
    private val notesContainer: LinearLayout
    private val reviseBtn: TextView

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(4), dp(16), dp(4))

        addView(TextView(context).apply {
            text = context.getString(com.dorletec.generator.R.string.plan_title); setTextColor(cMuted); textSize = 13f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(dp(2), 0, 0, dp(2))
        })
        addView(TextView(context).apply {
            text = if (themed) context.getString(com.dorletec.generator.R.string.plan_hint_themed) else context.getString(com.dorletec.generator.R.string.plan_hint)
            setTextColor(cMuted); textSize = 11f; setPadding(dp(2), 0, 0, dp(6))
        })
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                // Cards are built in list order; card() registers each dot in cardDots here,
                // before notesContainer and reviseBtn exist, which works because those are only
                // touched from click handlers after init.
                screens.forEach { s -> addView(card(s)) }
            })
        })

        // per-screen notes, stacked below, then the single revise action
        notesContainer = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        }
        // Added before the button so notes always sit between the card row and the revise action.
        addView(notesContainer)
        reviseBtn = TextView(context).apply {
            text = context.getString(com.dorletec.generator.R.string.plan_revise)
            setTextColor(cOnAccent); textSize = 13f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER; setPadding(dp(14), dp(10), dp(14), dp(10)); background = round(cAccent, 22f, null)
            // Stays hidden until refreshNotes finds at least one comment.
            isClickable = true; isFocusable = true; visibility = GONE
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
            setOnClickListener {
                if (comments.isEmpty()) return@setOnClickListener
                // The button hides itself and passes a copy, so later edits do not alter the map
                // already handed over; comments are kept, so the next refreshNotes shows the
                // button again.
                visibility = GONE
                onRevise(LinkedHashMap(comments))
            }
        }
        addView(reviseBtn)
    }

    // ---- themed wireframe card

    private fun card(s: ScreenPlanParser.Screen) = LinearLayout(context).apply {
        orientation = VERTICAL; background = round(cCard, 12f, cBorder); setPadding(dp(10), dp(10), dp(10), dp(10))
        // A fixed 150dp width keeps cards uniform and lets the row overflow into horizontal
        // scrolling.
        layoutParams = LayoutParams(dp(150), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) }
        isClickable = true; isFocusable = true; setOnClickListener { editNote(s.name) }

        // title row + a note-pin indicator
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = s.name; setTextColor(cText); textSize = 12.5f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            addView(TextView(context).apply {
                // Starts hidden; refreshNotes shows it whenever this screen's name has a comment.
                text = "●"; textSize = 9f; setTextColor(cAccent); visibility = GONE; cardDots[s.name] = this
            })
        })
        addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, dp(8)) })

        // wireframe blocks, themed by the palette
        addView(LinearLayout(context).apply {
            orientation = VERTICAL; background = round(cArea, 8f, null); setPadding(dp(7), dp(7), dp(7), dp(7))
            // At most the first six blocks are drawn; any further blocks are dropped from the
            // preview.
            s.blocks.take(6).forEach { addView(blockView(it)) }
        })

        // the screen's description, up to three lines
        if (s.description.isNotBlank()) addView(TextView(context).apply {
            text = s.description; setTextColor(cMuted); textSize = 11f
            setLineSpacing(dp(1).toFloat(), 1.1f); maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(7), 0, 0)
        })
        addView(TextView(context).apply {
            text = context.getString(com.dorletec.generator.R.string.plan_tap_note); setTextColor(cAccent); textSize = 11.5f; setPadding(0, dp(8), 0, 0)
        })
    }

    /**
     * The block type chooses text, colours and a fixed height through pad; "list" returns a
     * separate stacked layout instead of the TextView, and any unknown type falls to the plain
     * 14dp grey bar.
     */
    private fun blockView(b: ScreenPlanParser.Block): View = TextView(context).apply {
        textSize = 9.5f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        when (b.type) {
            "appbar" -> { text = b.label.ifBlank { context.getString(com.dorletec.generator.R.string.plan_block_title) }; setTextColor(textOn()); background = round(cAccentBg, 4f, null); pad(this, 18) }
            "button" -> { text = b.label.ifBlank { context.getString(com.dorletec.generator.R.string.plan_block_button) }; setTextColor(cOnAccent); background = round(cAccent, 4f, null); gravity = Gravity.CENTER; pad(this, 20) }
            "list" -> return listStack()
            "image" -> { text = ""; background = round(cBlock, 4f, null); pad(this, 34) }
            "input" -> { text = b.label; setTextColor(cMuted); background = round(cCard, 4f, cBorder); pad(this, 18) }
            "box" -> { text = b.label.ifBlank { "content" }; setTextColor(cMuted); background = round(0, 4f, cBorder, dashed = true); gravity = Gravity.CENTER; pad(this, 30) }
            "row" -> { text = b.label; setTextColor(cMuted); background = round(cCard, 4f, cBorder); pad(this, 18) }
            else -> { text = b.label; setTextColor(cMuted); background = round(cBlock, 4f, null); pad(this, 14) }
        }
    }

    /**
     * Three 14dp bordered bars, the first with no top margin and the rest 3dp apart, stand in for
     * list rows.
     */
    private fun listStack(): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
        repeat(3) { i ->
            addView(TextView(context).apply {
                background = round(cCard, 4f, cBorder)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(14)).apply { topMargin = if (i == 0) 0 else dp(3) }
            })
        }
    }

    /**
     * Setting both minHeight and height to the same value fixes the block height regardless of
     * label length, with 6dp side padding and none vertically.
     */
    private fun pad(v: TextView, h: Int) { v.setPadding(dp(6), 0, dp(6), 0); v.minHeight = dp(h); v.height = dp(h) }

    // ---- per-screen comments

    private fun editNote(name: String) {
        val existing = comments[name]
        val edit = EditText(context).apply {
            // Prefills any existing note and puts the cursor at its end.
            hint = context.getString(com.dorletec.generator.R.string.plan_note_hint, name); setText(existing ?: ""); setSelection((existing ?: "").length); minLines = 2
        }
        val pad = dp(18)
        val wrap = LinearLayout(context).apply { orientation = VERTICAL; setPadding(pad, dp(8), pad, 0); addView(edit) }
        val dlg = AlertDialog.Builder(context).setTitle(context.getString(com.dorletec.generator.R.string.plan_comment_title, name)).setView(wrap)
            .setPositiveButton(context.getString(com.dorletec.generator.R.string.ok)) { _, _ ->
                val t = edit.text.toString().trim()
                // Saving blank or whitespace-only text removes the comment, so OK also serves as
                // delete.
                if (t.isEmpty()) comments.remove(name) else comments[name] = t
                refreshNotes()
            }
            .setNegativeButton(context.getString(com.dorletec.generator.R.string.cancel), null)
        // The remove button appears only when the screen already has a comment.
        if (existing != null) dlg.setNeutralButton(context.getString(com.dorletec.generator.R.string.plan_remove_comment)) { _, _ -> comments.remove(name); refreshNotes() }
        dlg.show()
    }

    /**
     * Rebuilds all note views from comments rather than patching them, so it must run after every
     * change to the map to keep rows, dots and the button in step.
     */
    private fun refreshNotes() {
        notesContainer.removeAllViews()
        cardDots.forEach { (name, dot) -> dot.visibility = if (comments.containsKey(name)) VISIBLE else GONE }
        comments.forEach { (name, note) -> notesContainer.addView(noteRow(name, note)) }
        reviseBtn.visibility = if (comments.isNotEmpty()) VISIBLE else GONE
    }

    private fun noteRow(name: String, note: String) = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = round(cAccentBg, 10f, null); setPadding(dp(11), dp(8), dp(8), dp(8))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
        addView(LinearLayout(context).apply {
            orientation = VERTICAL; layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            addView(TextView(context).apply { text = name; setTextColor(cText); textSize = 12f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) })
            addView(TextView(context).apply { text = note; setTextColor(cMuted); textSize = 12f; setLineSpacing(dp(1).toFloat(), 1.1f) })
        })
        // Edit reopens the same dialog for this screen; delete removes the note straight away,
        // with no confirmation.
        addView(iconBtn("✎") { editNote(name) })
        addView(iconBtn("🗑") { comments.remove(name); refreshNotes() })
    }

    private fun iconBtn(t: String, onClick: () -> Unit) = TextView(context).apply {
        text = t; textSize = 14f; setTextColor(cMuted); setPadding(dp(8), dp(4), dp(8), dp(4)); isClickable = true; isFocusable = true
        setOnClickListener { onClick() }
    }

    // ---- theme helpers

    private fun hex(s: String?): Int? = try { s?.let { Color.parseColor(it) } } catch (_: Throwable) { null }
    /**
     * Only the appbar block uses this colour, taking the ink colour when the palette supplies one.
     */
    private fun textOn(): Int = pInk ?: Color.parseColor(if (dark) "#CFC6F5" else "#4A2FB0")
    /**
     * Clears the alpha byte and sets a new one, e.g. c = 0xFFAABBCC with a = 160 gives 0xA0AABBCC;
     * a must be 0..255 or the shift spills.
     */
    private fun alpha(c: Int, a: Int): Int = (c and 0x00FFFFFF) or (a shl 24)
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(18) = 49.5 + 0.5, giving 50.
     */
    private fun dp(v: Int): Int = (v * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The radius is truncated to a whole dp before conversion, and the dash pattern applies only
     * when a stroke colour is given; dashed strokes use 3dp dashes with 2dp gaps.
     */
    private fun round(fill: Int, radiusDp: Float, stroke: Int?, dashed: Boolean = false) =
        GradientDrawable().apply {
            setColor(fill); cornerRadius = dp(radiusDp.toInt()).toFloat()
            if (stroke != null) {
                if (dashed) setStroke(dp(1), stroke, dp(3).toFloat(), dp(2).toFloat())
                else setStroke(dp(1), stroke)
            }
        }
}
