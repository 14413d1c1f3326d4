/*
 * Builds a "why free" comparison screen in code rather than from a layout. onCreate puts a toolbar
 * at the top and a scrolling column below it. It fills the column in this order: an intro note,
 * one card per feature, a section title, one card per comparison row, a notes card and a
 * disclaimer. All visible text comes from string resources, and PushWizardUi supplies sizes, cards
 * and colors. createLabel and createNote are the two text builders that every card reuses.
 */
package com.dorletec.generator.cloud

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dorletec.generator.R
import com.dorletec.generator.ui.PushWizardUi
import app.core.ColorRes

/** "Why free" screen: feature cards plus a side-by-side comparison with Lovable and Replit. */
class CloudCompareActivity : AppCompatActivity() {

    /**
     * Each field except win is a string resource id, one for the row label and three for the
     * columns. When win is true, the first column is shown with a check mark, the primary color
     * and bold type.
     */
    class ComparisonRow(
        @StringRes val label: Int,
        @StringRes val us: Int,
        @StringRes val lovable: Int,
        @StringRes val replit: Int,
        val win: Boolean,
    )

    /**
     * List order is the display order. The first eight rows set win to true and the last three set
     * it to false, so those three show the first column plain in ink color.
     */
    private val comparisons = listOf(
        ComparisonRow(R.string.cloud_compare_c1_label, R.string.cloud_compare_c1_us,
            R.string.cloud_compare_c1_lovable, R.string.cloud_compare_c1_replit, true),
        ComparisonRow(R.string.cloud_compare_c2_label, R.string.cloud_compare_c2_us,
            R.string.cloud_compare_c2_lovable, R.string.cloud_compare_c2_replit, true),
        ComparisonRow(R.string.cloud_compare_c3_label, R.string.cloud_compare_c3_us,
            R.string.cloud_compare_c3_lovable, R.string.cloud_compare_c3_replit, true),
        ComparisonRow(R.string.cloud_compare_c4_label, R.string.cloud_compare_c4_us,
            R.string.cloud_compare_c4_lovable, R.string.cloud_compare_c4_replit, true),
        ComparisonRow(R.string.cloud_compare_c5_label, R.string.cloud_compare_c5_us,
            R.string.cloud_compare_c5_lovable, R.string.cloud_compare_c5_replit, true),
        ComparisonRow(R.string.cloud_compare_c6_label, R.string.cloud_compare_c6_us,
            R.string.cloud_compare_c6_lovable, R.string.cloud_compare_c6_replit, true),
        ComparisonRow(R.string.cloud_compare_c7_label, R.string.cloud_compare_c7_us,
            R.string.cloud_compare_c7_lovable, R.string.cloud_compare_c7_replit, true),
        ComparisonRow(R.string.cloud_compare_c8_label, R.string.cloud_compare_c8_us,
            R.string.cloud_compare_c8_lovable, R.string.cloud_compare_c8_replit, true),
        ComparisonRow(R.string.cloud_compare_c9_label, R.string.cloud_compare_c9_us,
            R.string.cloud_compare_c9_lovable, R.string.cloud_compare_c9_replit, false),
        ComparisonRow(R.string.cloud_compare_c10_label, R.string.cloud_compare_c10_us,
            R.string.cloud_compare_c10_lovable, R.string.cloud_compare_c10_replit, false),
        ComparisonRow(R.string.cloud_compare_c11_label, R.string.cloud_compare_c11_us,
            R.string.cloud_compare_c11_lovable, R.string.cloud_compare_c11_replit, false),
    )

    /**
     * Each Triple holds an emoji prefix, a title resource and a body resource, and onCreate
     * destructures it in that order.
     */
    private val features = listOf(
        Triple("📱", R.string.cloud_feature_f1_title, R.string.cloud_feature_f1_body),
        Triple("🔔", R.string.cloud_feature_f2_title, R.string.cloud_feature_f2_body),
        Triple("💸", R.string.cloud_feature_f3_title, R.string.cloud_feature_f3_body),
        Triple("🆓", R.string.cloud_feature_f4_title, R.string.cloud_feature_f4_body),
        Triple("🔑", R.string.cloud_feature_f5_title, R.string.cloud_feature_f5_body),
        Triple("👥", R.string.cloud_feature_f6_title, R.string.cloud_feature_f6_body),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ui = PushWizardUi(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(this@CloudCompareActivity, ColorRes.background))
            // Text direction follows the device locale, so right-to-left languages lay out
            // correctly.
            textDirection = View.TEXT_DIRECTION_LOCALE
        }
        // The toolbar's back action closes this screen through finishActivity.
        root.addView(
            CloudActivity.buildToolbar(
                this,
                ui,
                getString(R.string.cloud_why_free),
            ) { finishActivity(this@CloudCompareActivity) },
        )

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(28))
        }
        // isFillViewport stretches a short content column to at least the height of the scroll
        // view.
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(content) }
        // Width -1 is MATCH_PARENT. Height 0 with weight 1f gives the scroll view all the vertical
        // space left below the toolbar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)

        content.addView(ui.note(getString(R.string.cloud_compare_intro)))

        // Features we ship.
        for ((emoji, title, body) in features) {
            val card = ui.card()
            // For example, the first card's label reads "📱" followed by two spaces and the
            // resolved title.
            card.addView(createLabel(ui, this, "$emoji  ${getString(title)}"))
            card.addView(createNote(ui, this, getString(body)))
            content.addView(card)
        }

        // Side-by-side comparison.
        content.addView(createLabel(ui, this, getString(R.string.cloud_compare_title), size = 17f)
            .apply { setPadding(ui.dp(4), ui.dp(16), 0, ui.dp(6)) })

        for (row in comparisons) {
            val card = ui.card()
            // Row labels are muted and 14sp, one size below createLabel's default of 15sp.
            card.addView(createLabel(ui, this, getString(row.label), size = 14f, color = ui.cMuted))
            // For a winning row, the text is the check prefix plus the fixed name prefix plus the
            // row's first-column string. A losing row gets no check and uses ink color.
            val usLine = createNote(
                ui,
                this,
                (if (row.win) "✓ " else "") + "AppMint: " + getString(row.us),
                color = if (row.win) ui.cPrimary else ui.cInk,
            ).apply {
                // createNote sets no typeface, so this call alone decides between bold and normal.
                typeface =
                    Typeface.create("sans-serif-medium", if (row.win) Typeface.BOLD else Typeface.NORMAL)
                // This replaces createNote's 3dp top padding with 6dp, which separates the first
                // column from the row label.
                setPadding(0, ui.dp(6), 0, 0)
            }
            card.addView(usLine)
            // The other two columns keep createNote's defaults of muted color and 13.5sp.
            card.addView(createNote(ui, this, "Lovable: " + getString(row.lovable)))
            card.addView(createNote(ui, this, "Replit: " + getString(row.replit)))
            content.addView(card)
        }

        val notes = ui.card()
        notes.addView(createLabel(ui, this, getString(R.string.cloud_compare_notes_title)))
        // These are three fixed notes, each prefixed with a bullet and two spaces.
        listOf(R.string.cloud_compare_note1, R.string.cloud_compare_note2, R.string.cloud_compare_note3)
            .forEach { notes.addView(createNote(ui, this, "•  " + getString(it))) }
        content.addView(notes)

        // This padding replaces whatever padding ui.note applied and adds 12dp of space above the
        // disclaimer.
        content.addView(ui.note(getString(R.string.cloud_compare_disclaimer)).apply {
            setPadding(ui.dp(4), ui.dp(12), ui.dp(4), 0)
        })
    }

    /**
     * Labels are always bold medium sans-serif. Only the size and color vary, with defaults of
     * 15sp and ink.
     */
    private fun createLabel(ui: PushWizardUi, activity: CloudCompareActivity, text: String,
                            size: Float = 15f, color: Int = ui.cInk) =
        TextView(activity).apply {
            this.text = text; textSize = size; setTextColor(color)
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        }

    /**
     * Notes are 13.5sp with a 3dp top padding and a muted default color, and callers may override
     * the padding afterwards.
     */
    private fun createNote(ui: PushWizardUi, activity: CloudCompareActivity, text: String,
                            color: Int = ui.cMuted) =
        TextView(activity).apply { this.text = text; textSize = 13.5f; setTextColor(color); setPadding(0, ui.dp(3), 0, 0) }

    /**
     * This is the callback that the toolbar lambda invokes to close the screen.
     */
    private fun finishActivity(activity: CloudCompareActivity) = activity.finish()
}
