/*
 * Builds a swipeable onboarding screen in code: a ViewPager2 fills a FrameLayout, and a bottom bar
 * with page dots plus Skip and Next buttons is laid over it. Each page change runs onPageSelected,
 * which recolours and scales the dots and switches Next to Finish on the last page while hiding
 * Skip. Skip, or Next on the last page, goes through completeOnboarding, which stores a flag in
 * shared preferences, opens HomeActivity and finishes this activity. The companion reads and
 * writes that flag without needing an instance. The pages list is rebuilt from resources on every
 * access, and the dot list is filled once in createUI from the same list, so both have the same
 * count.
 */
package com.dorletec.generator.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.Tokens

class OnboardingActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "app_prefs"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"

        /**
         * Returns false until setOnboardingCompleted has stored true in the same preferences file,
         * because false is the default for a missing key.
         */
        fun hasCompletedOnboarding(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        }

        fun setOnboardingCompleted(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later hasCompletedOnboarding call in the same process already sees
            // true.
            prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, true).apply()
        }
    }

    private lateinit var viewPager: ViewPager2
    private lateinit var nextButton: TextView
    private lateinit var skipButton: TextView
    private lateinit var indicatorContainer: LinearLayout
    /**
     * Holds one dot per page, in page order. updateIndicators matches list index to page position,
     * so this list must have exactly pages.size entries.
     */
    private val indicators = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception from hiding the action bar is ignored, so the rest of onCreate still runs.
        try {
            supportActionBar?.hide()
        } catch (e: Exception) {
        }

        // Drawing behind the system bars is switched on here only on API 35 and newer. The inset
        // listener in createUI then pads the root so content stays clear of the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        window.statusBarColor = Color.TRANSPARENT
        // The light status bar flag gives dark status icons over the light day background.
        // Assigning systemUiVisibility replaces every other flag in that field.
        if (!isNight()) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        createUI()
    }

    private fun createUI() {
        val rootLayout = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Tokens.background(this@OnboardingActivity))

            // Keep content clear of the status and navigation bars
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Only the top and bottom insets are applied, so side insets such as a display
                // cutout in landscape are not padded. The insets are returned unconsumed, so child
                // views still receive them.
                view.setPadding(0, systemBars.top, 0, systemBars.bottom)
                insets
            }
        }

        // The pager is added to the root first, so the bottom bar added later is drawn on top of
        // it. Each page reserves bottom padding so its content stays above that bar.
        viewPager = ViewPager2(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            adapter = OnboardingAdapter()
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    updateIndicators(position)
                    updateButtons(position)
                }
            })
        }
        rootLayout.addView(viewPager)

        val bottomLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            // The bar gets the same opaque background as the pages, so it hides any page content
            // that scrolls beneath it.
            setBackgroundColor(Tokens.background(this@OnboardingActivity))
            setPadding(dp(24), dp(16), dp(24), dp(24))
        }

        indicatorContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            gravity = Gravity.CENTER
        }

        // Builds one 8dp dot per page, with an 8dp gap before every dot except the first. With six
        // pages the row is 6×8 + 5×8 = 88dp wide.
        for (i in pages.indices) {
            val indicator = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                    marginStart = if (i == 0) 0 else dp(8)
                }
                val bg = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // These colours match the selected and unselected colours used in
                    // updateIndicators. The 1.2 scale for the selected dot is only applied once
                    // updateIndicators runs.
                    setColor(if (i == 0) Color.parseColor("#4F46E5") else Tokens.outline(this@OnboardingActivity))
                }
                background = bg
            }
            indicators.add(indicator)
            indicatorContainer.addView(indicator)
        }
        bottomLayout.addView(indicatorContainer)

        val buttonLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(24) }
            gravity = Gravity.CENTER_VERTICAL
        }

        skipButton = TextView(this).apply {
            text = getString(R.string.onboarding_skip)
            textSize = 16f
            setTextColor(Tokens.onSurfaceVariant(this@OnboardingActivity))
            // A width of 0 with weight 1 makes Skip take all leftover width, which pushes the
            // wrap-content Next button to the end of the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            setOnClickListener { completeOnboarding() }
        }
        buttonLayout.addView(skipButton)

        nextButton = TextView(this).apply {
            text = getString(R.string.onboarding_next)
            textSize = 16f
            setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(dp(32), dp(14), dp(32), dp(14))
            val bg = GradientDrawable().apply {
                colors = intArrayOf(
                    Color.parseColor("#4F46E5"),
                    Color.parseColor("#4338CA")
                )
                orientation = GradientDrawable.Orientation.LEFT_RIGHT
                cornerRadius = dp(25).toFloat()
            }
            background = bg
            elevation = dp(4).toFloat()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener {
                // Moves forward one page until the last index, then finishes onboarding. With six
                // pages, currentItem 4 becomes 5, and a tap at 5 calls completeOnboarding.
                if (viewPager.currentItem < pages.size - 1) {
                    viewPager.currentItem = viewPager.currentItem + 1
                } else {
                    completeOnboarding()
                }
            }
        }
        buttonLayout.addView(nextButton)

        bottomLayout.addView(buttonLayout)
        rootLayout.addView(bottomLayout)

        setContentView(rootLayout)
        animateCurrentPage(0)
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating the result. For
     * example, at density 2.625, dp(24) = 63.0 → 63 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    /**
     * A getter with no backing field: every read builds six new OnboardingPage objects with twelve
     * getString calls. Each read in createUI, the click handler, updateButtons, getItemCount and
     * onBindViewHolder therefore repeats that work.
     */
    private val pages: List<OnboardingPage>
        get() = listOf(
            OnboardingPage(
                R.drawable.onboarding_page_1,
                getString(R.string.onboarding_title_1),
                getString(R.string.onboarding_description_1)
            ),
            OnboardingPage(
                R.drawable.onboarding_page_2,
                getString(R.string.onboarding_title_2),
                getString(R.string.onboarding_description_2)
            ),
            OnboardingPage(
                R.drawable.onboarding_page_3,
                getString(R.string.onboarding_title_3),
                getString(R.string.onboarding_description_3)
            ),
            OnboardingPage(
                R.drawable.onboarding_page_4,
                getString(R.string.onboarding_title_4),
                getString(R.string.onboarding_description_4)
            ),
            OnboardingPage(
                R.drawable.onboarding_page_5,
                getString(R.string.onboarding_title_5),
                getString(R.string.onboarding_description_5)
            ),
            OnboardingPage(
                R.drawable.onboarding_page_6,
                getString(R.string.onboarding_title_6),
                getString(R.string.onboarding_description_6)
            )
        )

    /**
     * Masks the night bits out of uiMode, so only UI_MODE_NIGHT_YES counts as night. Both NIGHT_NO
     * and NIGHT_UNDEFINED count as day.
     */
    private fun isNight(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

    inner class OnboardingAdapter : RecyclerView.Adapter<OnboardingAdapter.PageViewHolder>() {

        inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The cast holds because onCreateViewHolder always creates a FrameLayout as the item
             * view.
             */
            private val container: FrameLayout = itemView as FrameLayout

            fun bind(page: OnboardingPage) {
                // Holders are reused for other positions, so the old page's views are removed and
                // the whole page is rebuilt on each bind.
                container.removeAllViews()

                val contentLayout = LinearLayout(this@OnboardingActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER }
                    gravity = Gravity.CENTER_HORIZONTAL
                    // The 120dp bottom padding moves the centred content upward so it does not sit
                    // under the overlaid indicator and button bar.
                    setPadding(dp(32), 0, dp(32), dp(120))
                }

                val iconContainer = FrameLayout(this@OnboardingActivity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp(140),
                        dp(140)
                    )
                    val iconBg = GradientDrawable().apply {
                        if (this@OnboardingActivity.isNight()) {
                            colors = intArrayOf(
                                Color.parseColor("#1E1B4B"),
                                Color.parseColor("#312E81")
                            )
                        } else {
                            colors = intArrayOf(
                                Color.parseColor("#EEF2FF"),
                                Color.parseColor("#C7D2FE")
                            )
                        }
                        orientation = GradientDrawable.Orientation.TL_BR
                        // A 70dp corner radius on the 140dp square container turns the gradient
                        // background into a circle.
                        cornerRadius = dp(70).toFloat()
                    }
                    background = iconBg
                }

                val iconView = ImageView(this@OnboardingActivity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setImageResource(page.iconRes)
                    setColorFilter(Tokens.primary(this@OnboardingActivity))
                    // With 42dp padding on each side, the image is drawn in a 56dp area inside the
                    // 140dp circle and tinted with the primary colour.
                    setPadding(dp(42), dp(42), dp(42), dp(42))
                }
                iconContainer.addView(iconView)

                // The entry animation restarts on every bind. The icon fades and grows from 0.8 to
                // 1 over 500ms, the title fades in from 200 to 600ms, and the description fades in
                // from 350 to 750ms.
                iconContainer.alpha = 0f
                iconContainer.scaleX = 0.8f
                iconContainer.scaleY = 0.8f
                iconContainer.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(500)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .start()
                contentLayout.addView(iconContainer)

                val titleView = TextView(this@OnboardingActivity).apply {
                    text = page.title
                    textSize = 26f
                    setTextColor(Tokens.onSurface(this@OnboardingActivity))
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(32) }
                    alpha = 0f
                    animate().alpha(1f).setStartDelay(200).setDuration(400).start()
                }
                contentLayout.addView(titleView)

                val descView = TextView(this@OnboardingActivity).apply {
                    text = page.description
                    textSize = 16f
                    setTextColor(Tokens.onSurfaceVariant(this@OnboardingActivity))
                    gravity = Gravity.CENTER
                    setLineSpacing(dp(4).toFloat(), 1f)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = dp(16)
                        marginStart = dp(16)
                        marginEnd = dp(16)
                    }
                    alpha = 0f
                    animate().alpha(1f).setStartDelay(350).setDuration(400).start()
                }
                contentLayout.addView(descView)

                container.addView(contentLayout)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val container = FrameLayout(this@OnboardingActivity).apply {
                // ViewPager2 requires each page to fill the whole pager, so the item view uses
                // MATCH_PARENT in both directions.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Tokens.background(this@OnboardingActivity))
            }
            return PageViewHolder(container)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            // Reading pages here builds a fresh list on every bind. Positions come from
            // getItemCount, so they stay within the six entries.
            holder.bind(pages[position])
        }

        override fun getItemCount(): Int = pages.size
    }

    private fun animateCurrentPage(position: Int) {
    }

    private fun updateIndicators(position: Int) {
        // Each dot has its own GradientDrawable from createUI, so changing one dot's colour does
        // not affect the others. The selected dot scales to 1.2 and all other dots return to 1
        // over 200ms.
        indicators.forEachIndexed { index, indicator ->
            val bg = indicator.background as GradientDrawable
            if (index == position) {
                bg.setColor(Color.parseColor("#4F46E5"))
                indicator.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start()
            } else {
                bg.setColor(Tokens.outline(this))
                indicator.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
            }
        }
    }

    private fun updateButtons(position: Int) {
        // Only the last index shows Finish and makes Skip INVISIBLE rather than GONE, so the row
        // keeps its space and Next stays at the end.
        if (position == pages.size - 1) {
            nextButton.text = getString(R.string.onboarding_finish)
            skipButton.visibility = View.INVISIBLE
        } else {
            nextButton.text = getString(R.string.onboarding_next)
            skipButton.visibility = View.VISIBLE
        }
    }

    private fun completeOnboarding() {
        // The flag is stored before HomeActivity starts. finish() removes this screen from the
        // back stack, and the fade transition is set after startActivity and finish so it applies
        // to that switch.
        setOnboardingCompleted(this)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Holds the data for one page: iconRes is the drawable resource shown in the circle, and title
     * and description are already-resolved strings.
     */
    data class OnboardingPage(
        val iconRes: Int,
        val title: String,
        val description: String,
        val backgroundColor: Int = Color.WHITE
    )
}
