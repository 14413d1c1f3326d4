/*
 * Builds the FAQ screen from views made at run time: a top bar with a back action, then a
 * scrolling column with a card of expandable question and answer items from AppConfig and a
 * contact card with mail and tutorial rows. onCreate calls createUI, which calls createTopBar,
 * then createFaqItem once per item, then createContactCard. createFaqItem records each item's
 * question row and container in maps keyed by list index, and expandedItems holds the indices that
 * are open. After building, onCreate reads an optional index extra, then opens and scrolls to that
 * item once layout has run. expandView and collapseView animate the answer's layout height.
 */
package com.dorletec.generator.ui

import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.core.AppConfig
import app.core.DarkModeChecker
import com.dorletec.generator.R

/**
 * FaqActivity - a rounded card of expandable FAQ items followed by
 * a contact card with a mail row and a tutorial row.
 */
class FaqActivity : AppCompatActivity() {
    // Track which FAQ items are expanded
    private val expandedItems = mutableSetOf<Int>()
    /**
     * Question row per FAQ index, filled by createFaqItem. onCreate opens an item by tapping this
     * row in code, so expandedItems, the chevron and the animation change together just as on a
     * real tap.
     */
    private val faqQuestionRows = mutableMapOf<Int, View>()
    /**
     * Whole item container per FAQ index. Its top position is the scroll target for the index
     * extra.
     */
    private val faqItemViews = mutableMapOf<Int, View>()
    /**
     * Kept so onCreate can post to the scroll view and scroll it after createUI returns. It is
     * null only before createUI runs.
     */
    private var contentScrollView: ScrollView? = null

    companion object {
        /**
         * Intent extra holding a zero-based FAQ index to open and scroll to. It is absent or
         * negative when no item should be opened.
         */
        const val EXTRA_FAQ_INDEX = "extra_faq_index"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createUI()

        // -1 is the default, so a missing extra opens nothing. An index past the end finds no
        // entry in either map, so nothing opens and nothing scrolls.
        val targetIndex = intent.getIntExtra(EXTRA_FAQ_INDEX, -1)
        if (targetIndex >= 0) {
            // Posting defers the work until the views have been laid out. Before that, target.top
            // is still 0, and expandView would measure against a parent width of 0.
            contentScrollView?.post {
                // Tapping an item that is already open would collapse it, so the row is tapped
                // only when the item is closed.
                if (!expandedItems.contains(targetIndex)) {
                    faqQuestionRows[targetIndex]?.performClick()
                }
                val target = faqItemViews[targetIndex]
                val scroll = contentScrollView
                if (target != null && scroll != null) {
                    // target.top is measured within its parent, the FAQ card. The scroll starts
                    // while the expand animation is still at its first frames.
                    scroll.smoothScrollTo(0, target.top)
                }
            }
        }
    }

    /**
     * Multiplies by screen density and truncates toward zero. For example, 16 dp at density 2.75
     * is 44.0, which gives 44 px, and 1 dp at 1.5 gives 1 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Every colour choice calls this again, so dark mode is read each time a view is built rather
     * than once for the screen.
     */
    private fun isDarkMode(): Boolean {
        return DarkModeChecker.isDarkMode(this)
    }

    private fun createUI() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Vertical column that fills the screen: the top bar first, then the scroll view below
            // it.
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#121212") else Color.parseColor("#FFFFFF"))
        }

        // ──── Top Bar ────
        root.addView(createTopBar())

        // ──── Scrollable Content ────
        val scrollView = ScrollView(this).apply {
            // A height of 0 with weight 1 makes the scroll view take all the height the 56 dp top
            // bar leaves.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            isVerticalScrollBarEnabled = false
        }
        // Stored before content is added, so the reference exists by the time onCreate posts to
        // it.
        contentScrollView = scrollView

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The 32 dp bottom padding keeps the contact card clear of the bottom edge when
            // scrolled to the end.
            setPadding(dp(20), dp(16), dp(20), dp(32))
        }

        // ──── FAQ Section Header ────
        val faqHeader = TextView(this).apply {
            text = getString(R.string.faq_header)
            textSize = 13f
            setTextColor(if (isDarkMode()) Color.parseColor("#A0A0A0") else Color.parseColor("#7A8199"))
            setPaddingRelative(dp(4), 0, 0, dp(12))
            letterSpacing = 0.02f
        }
        content.addView(faqHeader)

        // ──── FAQ Card (rounded, filled background) ────
        val faqCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = GradientDrawable().apply {
                setColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.parseColor("#FFFFFF"))
                cornerRadius = dp(12).toFloat()
            }
            clipToPadding = true
            clipChildren = true
        }

        // FAQ Items
        val faqItems = AppConfig.getFaqItems(this)
        // The list index is the key for the maps and for expandedItems, and it matches
        // EXTRA_FAQ_INDEX. isLast keeps the divider off the final item. An empty list leaves the
        // card with no children.
        faqItems.forEachIndexed { index, item ->
            val itemView = createFaqItem(index, item, isFirst = index == 0, isLast = index == faqItems.size - 1)
            faqCard.addView(itemView)
        }
        content.addView(faqCard)

        // ──── Contact Info Section ────
        val contactHeader = TextView(this).apply {
            text = getString(R.string.contact_header)
            textSize = 13f
            setTextColor(if (isDarkMode()) Color.parseColor("#A0A0A0") else Color.parseColor("#7A8199"))
            // The 32 dp top padding separates the contact section from the FAQ card above it.
            setPaddingRelative(dp(4), dp(32), 0, dp(12))
            letterSpacing = 0.02f
        }
        content.addView(contactHeader)

        val contactCard = createContactCard()
        content.addView(contactCard)

        // A ScrollView takes a single child, so every section goes into content first.
        scrollView.addView(content)
        root.addView(scrollView)

        // The finished tree is installed once, after every section has been built.
        setContentView(root)
    }

    // ──── Top Bar: back button + centered title ────
    private fun createTopBar(): FrameLayout {
        // Bar 56 dp tall. The back button sits at the start edge and the title is centred in the
        // full bar width, so the title's position does not depend on the back button's width.
        return FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56)
            )
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.parseColor("#FFFFFF"))
        }.also { bar ->
            // Back button
            val backBtn = LinearLayout(bar.context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    // START rather than LEFT, so the back button moves to the right edge in
                    // right-to-left layouts.
                    gravity = Gravity.START
                }
                gravity = Gravity.CENTER_VERTICAL
                setPaddingRelative(dp(8), 0, dp(16), 0)
                isClickable = true
                isFocusable = true
            }
            val backIcon = ImageView(backBtn.context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(24), dp(24))
                setImageResource(R.drawable.ic_back)
                setColorFilter(Color.parseColor("#4F46E5"))
            }
            backBtn.addView(backIcon)
            val backText = TextView(backBtn.context).apply {
                text = getString(R.string.back)
                textSize = 17f
                setTextColor(Color.parseColor("#4F46E5"))
            }
            backBtn.addView(backText)
            // Back only closes this activity and returns to whatever started it.
            backBtn.setOnClickListener { finish() }
            bar.addView(backBtn)

            // Title (centered)
            val title = TextView(bar.context).apply {
                text = getString(R.string.faq_title)
                textSize = 17f
                setTextColor(if (isDarkMode()) Color.parseColor("#FFFFFF") else Color.parseColor("#1A1F3A"))
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            bar.addView(title)
        }
    }

    // ──── FAQ Item: question row with label and chevron, expandable answer ────
    private fun createFaqItem(
        index: Int,
        item: AppConfig.FaqItem,
        isFirst: Boolean,
        isLast: Boolean
    ): LinearLayout {
        // Holds the question row, the answer and an optional divider, in that order. This
        // container is what faqItemViews stores.
        val itemContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // Question row - tappable
        val questionRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(16), dp(14), dp(16), dp(14))
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            // Ripple with no mask over a solid fill, so the touch feedback is bounded by the
            // filled content drawable and the row keeps the card colour.
            background = RippleDrawable(
                android.content.res.ColorStateList.valueOf(
                    if (isDarkMode()) Color.parseColor("#333333") else Color.parseColor("#E0E0E0")
                ),
                null,
                GradientDrawable().apply { setColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.WHITE) }
            )
        }

        // Leading label - resource string for localization
        val qLabel = TextView(this).apply {
            text = context.getString(R.string.faq_item_label)
            textSize = 16f
            setTextColor(Color.parseColor("#4F46E5"))
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPaddingRelative(0, 0, dp(12), 0)
        }
        questionRow.addView(qLabel)

        // Question text
        val questionText = TextView(this).apply {
            text = item.question
            textSize = 16f
            setTextColor(if (isDarkMode()) Color.WHITE else Color.parseColor("#1A1F3A"))
            // Width 0 with weight 1 gives the question all the width between the label and the
            // chevron. Long questions wrap instead of pushing the chevron off the row.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        questionRow.addView(questionText)

        // Chevron (gray, rotates when expanded)
        val chevron = TextView(this).apply {
            text = "▶"
            textSize = 12f
            setTextColor(Color.parseColor("#7A8199"))
            // Starts at 0 degrees for a closed item. The toggle rotates it to 90 degrees when the
            // item opens and back to 0 when it closes.
            rotation = 0f
        }
        questionRow.addView(chevron)

        itemContainer.addView(questionRow)

        // Answer row (expandable)
        val answerContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0
            )
            // Starts GONE with a height of 0. expandView makes it visible and animates the height
            // up from 0.
            visibility = View.GONE
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.WHITE)
            setPadding(dp(16), 0, dp(16), dp(14))
        }

        val answerText = TextView(this).apply {
            text = item.answer
            textSize = 14f
            setTextColor(if (isDarkMode()) Color.parseColor("#A0A0A0") else Color.parseColor("#7A8199"))
            // Adds 2 dp of extra space between lines of the answer, with the line-height
            // multiplier left at 1.
            setLineSpacing(dp(2).toFloat(), 1f)
        }
        answerContainer.addView(answerText)

        itemContainer.addView(answerContainer)

        // Divider (except last item)
        if (!isLast) {
            val divider = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(1)
                ).apply {
                    // Indented 46 dp from the start edge instead of running the full width.
                    marginStart = dp(46)
                }
                setBackgroundColor(if (isDarkMode()) Color.parseColor("#333333") else Color.parseColor("#F5F5F5"))
            }
            itemContainer.addView(divider)
        }

        // Toggle expand/collapse
        questionRow.setOnClickListener {
            // Membership in expandedItems decides the direction. The set changes at once, while
            // the animations run for 200 to 250 ms, so a quick second tap reverses direction even
            // though the first animation has not finished.
            if (expandedItems.contains(index)) {
                expandedItems.remove(index)
                chevron.animate().rotation(0f).setDuration(200).start()
                collapseView(answerContainer)
            } else {
                expandedItems.add(index)
                chevron.animate().rotation(90f).setDuration(200).start()
                expandView(answerContainer)
            }
        }

        // forEachIndexed gives each item a distinct index, so no entry overwrites another.
        faqQuestionRows[index] = questionRow
        faqItemViews[index] = itemContainer

        return itemContainer
    }

    // ──── Contact Info Card: mail and tutorial rows ────
    private fun createContactCard(): LinearLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = GradientDrawable().apply {
                setColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.parseColor("#FFFFFF"))
                cornerRadius = dp(12).toFloat()
            }
        }

        // Mail row (icon + contact e-mail)
        val mailRow = createSettingsRow(
            iconRes = R.drawable.ic_mail,
            title = getString(R.string.contact_email_title),
            subtitle = AppConfig.getContactEmail(this),
            onClick = {
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    // Builds a mailto: URI from the configured address. ACTION_SENDTO with that
                    // scheme offers only apps that handle mail links.
                    data = Uri.parse("mailto:${AppConfig.getContactEmail(this@FaqActivity)}")
                }
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    // Any exception from startActivity, including the case where no mail app is
                    // installed, ends in this short toast.
                    Toast.makeText(
                        this@FaqActivity,
                        getString(R.string.no_mail_app),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
        card.addView(mailRow)

        // Divider between rows
        val divider = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                marginStart = dp(46)
            }
            setBackgroundColor(if (isDarkMode()) Color.parseColor("#333333") else Color.parseColor("#F5F5F5"))
        }
        card.addView(divider)

        // Tutorial row - always show
        val tutorialRow = createSettingsRow(
            iconRes = R.drawable.ic_tutorial,
            title = getString(R.string.tutorial_title),
            subtitle = getString(R.string.tutorial_subtitle),
            onClick = {
                val url = AppConfig.getTutorialYoutubeUrl(this@FaqActivity)
                if (url.isNotEmpty()) {
                    // An empty URL skips this, so the tap does nothing. If no app can open the
                    // URL, the exception is caught and nothing happens.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        // No app handles the link, so the tap has no effect.
                    }
                }
            }
        )
        card.addView(tutorialRow)

        return card
    }

    /**
     * Builds a tappable row of icon, title over subtitle, and chevron. Both contact rows use it,
     * and onClick runs on each tap of the row.
     */
    private fun createSettingsRow(
        iconRes: Int,
        title: String,
        subtitle: String,
        onClick: () -> Unit
    ): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dp(16), dp(12), dp(16), dp(12))
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            background = RippleDrawable(
                android.content.res.ColorStateList.valueOf(
                    if (isDarkMode()) Color.parseColor("#333333") else Color.parseColor("#E0E0E0")
                ),
                null,
                GradientDrawable().apply { setColor(if (isDarkMode()) Color.parseColor("#1E1E1E") else Color.WHITE) }
            )

            // Icon
            val icon = ImageView(context).apply {
                setImageResource(iconRes)
                setColorFilter(Color.parseColor("#4F46E5"))
                layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply {
                    marginEnd = dp(12)
                }
            }
            addView(icon)

            // Title + Subtitle
            val textContainer = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 lets the text column take the free width, which pushes the
                // chevron to the end edge.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }

            val titleText = TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(if (isDarkMode()) Color.WHITE else Color.parseColor("#1A1F3A"))
            }
            textContainer.addView(titleText)

            val subtitleText = TextView(context).apply {
                text = subtitle
                textSize = 13f
                setTextColor(Color.parseColor("#4F46E5"))
            }
            textContainer.addView(subtitleText)

            addView(textContainer)

            // Chevron
            val chevron = TextView(context).apply {
                text = "▶"
                textSize = 12f
                setTextColor(Color.parseColor("#7A8199"))
            }
            addView(chevron)

            setOnClickListener { onClick() }
        }
    }

    // ──── Expand/Collapse Animation ────
    private fun expandView(view: View) {
        // The answer is set visible first and then measured at the parent's exact width with no
        // height limit. This yields its natural height with the text wrapped. For example, on a
        // 1080 px parent the text wraps within 1080 px minus the 32 dp side padding.
        view.visibility = View.VISIBLE
        view.measure(
            View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val targetHeight = view.measuredHeight
        // Height is reset to 0 before the animation starts, so the answer never appears at full
        // height for a frame.
        view.layoutParams.height = 0
        val animator = ValueAnimator.ofInt(0, targetHeight)
        animator.addUpdateListener {
            // Each frame sets an exact pixel height and requests layout. At the end the height
            // stays fixed at targetHeight rather than going back to WRAP_CONTENT.
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
        }
        animator.duration = 250
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    private fun collapseView(view: View) {
        // Starts from the last measured height. Because layoutParams.height is exact, that equals
        // the height currently on screen, including partway through an expand.
        val initialHeight = view.measuredHeight
        val animator = ValueAnimator.ofInt(initialHeight, 0)
        animator.addUpdateListener {
            view.layoutParams.height = it.animatedValue as Int
            view.requestLayout()
            // The view becomes GONE only on the frame where the animated height reaches 0.
            if (it.animatedValue as Int == 0) {
                view.visibility = View.GONE
            }
        }
        // Collapse takes 200 ms, shorter than the 250 ms expand.
        animator.duration = 200
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }
}
