/*
 * Builds the tutorial screen in code, with no layout file: onCreate installs the view tree from
 * createUI, then hands the activity to AdBannerController. createUI stacks a fixed header (back
 * arrow and centred title) over a scrolling column of six cards on a vertical gradient, and each
 * card comes from createTutorialCard. A card shows a dark gradient thumbnail with a centred play
 * icon, then its title and a button that opens the card's link through an ACTION_VIEW intent. All
 * sizes pass through dp so they scale with screen density.
 */
package com.dorletec.generator.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import app.core.AdBannerController
import app.core.DrawableRes
import app.core.ResourceIds
import com.dorletec.generator.ui.design.Tokens

class TutorialActivity : AppCompatActivity() {

    /**
     * Multiplies by the display density and truncates toward zero, so 16 at density 2.75 gives 44
     * pixels and at density 1.5 gives 24.
     */
    private fun dp(valPx: Int): Int = (valPx * resources.displayMetrics.density).toInt()

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when no such platform dimen exists; the header then gets no
        // extra height and no top padding.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun createTutorialCard(title: String, videoId: String, url: String): View {
        val card = CardView(this)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card fills the column width and is as
        // tall as its content, and the bottom margin spaces stacked cards 20dp apart.
        val params = LinearLayout.LayoutParams(-1, -2)
        params.bottomMargin = dp(20)
        card.layoutParams = params
        card.radius = dp(16).toFloat()
        card.elevation = dp(6).toFloat()
        card.setCardBackgroundColor(Tokens.surface(card.context))

        val content = LinearLayout(card.context)
        content.orientation = LinearLayout.VERTICAL

        // Thumbnail placeholder
        val thumbContainer = FrameLayout(content.context)
        // The thumbnail is full width with a fixed 180dp height, so every card's image area is the
        // same size whatever its title length.
        thumbContainer.layoutParams = LinearLayout.LayoutParams(-1, dp(180))
        
        val gd = GradientDrawable()
        gd.colors = intArrayOf(Color.parseColor("#2D3436"), Color.parseColor("#000000"))
        gd.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        thumbContainer.background = gd

        val playIcon = ImageView(thumbContainer.context)
        playIcon.setImageResource(DrawableRes.playIcon)
        playIcon.setColorFilter(Color.WHITE)
        // A 56dp square with CENTER gravity keeps the play icon in the middle of the FrameLayout.
        val iconParams = FrameLayout.LayoutParams(dp(56), dp(56))
        iconParams.gravity = android.view.Gravity.CENTER
        playIcon.layoutParams = iconParams

        thumbContainer.addView(playIcon)
        content.addView(thumbContainer)

        // Body (Title and Button)
        val body = LinearLayout(content.context)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(dp(16), dp(16), dp(16), dp(16))

        val tv = TextView(body.context)
        tv.text = title
        tv.textSize = 16f
        tv.setTextColor(Tokens.onSurface(tv.context))
        tv.setTypeface(null, Typeface.BOLD)
        body.addView(tv)

        val watchBtn = Button(body.context)
        watchBtn.text = getString(ResourceIds.tutorialWatchButton)
        watchBtn.isAllCaps = false
        watchBtn.setTextColor(Color.WHITE)
        val btnBg = GradientDrawable()
        btnBg.setColor(Color.parseColor("#FF0000"))
        btnBg.cornerRadius = dp(8).toFloat()
        watchBtn.background = btnBg
        // The button is full width with a fixed 44dp height, and its top margin separates it from
        // the title.
        val btnParams = LinearLayout.LayoutParams(-1, dp(44))
        btnParams.topMargin = dp(12)
        watchBtn.layoutParams = btnParams
        watchBtn.setOnClickListener {
            // startActivity throws if no installed app can handle the VIEW intent; the empty catch
            // makes the tap do nothing instead of crashing.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (_: Exception) {}
        }
        body.addView(watchBtn)

        content.addView(body)
        card.addView(content)

        return card
    }

    private fun createUI(): View {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val bg = GradientDrawable()
        bg.colors = intArrayOf(Color.parseColor("#667EEA"), Color.parseColor("#764BA2"))
        bg.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        root.background = bg
        root.layoutParams = ViewGroup.LayoutParams(-1, -1)

        // Header
        val header = FrameLayout(this)
        // The header height is 56dp plus the status bar height, and the top padding equals that
        // extra height. The back arrow and title are therefore centred within the lower 56dp. For
        // example, a 24dp status bar gives an 80dp header.
        header.layoutParams = LinearLayout.LayoutParams(-1, dp(56) + getStatusBarHeight())
        header.setPadding(0, getStatusBarHeight(), 0, 0)

        val backBtn = ImageView(header.context)
        val backParams = FrameLayout.LayoutParams(dp(48), dp(48))
        // START and marginStart, unlike LEFT, put the back arrow on the right in right-to-left
        // layouts.
        backParams.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
        backParams.marginStart = dp(8)
        backBtn.layoutParams = backParams
        backBtn.setImageResource(android.R.drawable.ic_menu_revert)
        backBtn.setColorFilter(Color.WHITE)
        backBtn.setPadding(dp(12), dp(12), dp(12), dp(12))
        backBtn.setOnClickListener { finish() }
        header.addView(backBtn)

        val title = TextView(header.context)
        title.text = getString(ResourceIds.tutorialScreenTitle)
        title.textSize = 20f
        title.setTextColor(Color.WHITE)
        title.setTypeface(null, Typeface.BOLD)
        val titleParams = FrameLayout.LayoutParams(-2, -2)
        titleParams.gravity = android.view.Gravity.CENTER
        title.layoutParams = titleParams
        header.addView(title)

        root.addView(header)

        // Content
        val scroll = ScrollView(this)
        // A height of 0 with weight 1 gives the scroll view all the vertical space left under the
        // header, so the cards scroll while the header stays put.
        scroll.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        scroll.isVerticalScrollBarEnabled = false

        val container = LinearLayout(scroll.context)
        container.orientation = LinearLayout.VERTICAL
        // The 32dp bottom padding adds to the last card's own 20dp bottom margin.
        container.setPadding(dp(16), dp(16), dp(16), dp(32))

        // Cards appear in the order of these addView calls. Each one gets a localised title from a
        // string resource and the link its button opens.
        container.addView(createTutorialCard(getString(ResourceIds.firstTutorialTitle), "szTV7KDqKtM?si=yGhpPLMAj0z6QB2y", "https://youtu.be/szTV7KDqKtM?si=yGhpPLMAj0z6QB2y"))
        container.addView(createTutorialCard(getString(ResourceIds.secondTutorialTitle), "RILpE5b8uTo?si=TkV2VMcVmYEdYfGg", "https://youtu.be/RILpE5b8uTo?si=TkV2VMcVmYEdYfGg"))
        container.addView(createTutorialCard(getString(ResourceIds.thirdTutorialTitle), "RILpE5b8uTo?si=MtDtE6C_nPi_BesH", "https://youtu.be/RILpE5b8uTo?si=MtDtE6C_nPi_BesH"))
        
        container.addView(createTutorialCard(getString(ResourceIds.fourthTutorialTitle), "szTV7KDqKtM", "https://youtu.be/szTV7KDqKtM"))
        container.addView(createTutorialCard(getString(ResourceIds.fifthTutorialTitle), "RILpE5b8uTo", "https://youtu.be/RILpE5b8uTo"))
        container.addView(createTutorialCard(getString(ResourceIds.sixthTutorialTitle), "szTV7KDqKtM", "https://youtu.be/szTV7KDqKtM"))

        scroll.addView(container)
        root.addView(scroll)

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createUI())
        AdBannerController.attach(this)
    }
}
