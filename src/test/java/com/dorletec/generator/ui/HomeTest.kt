package com.dorletec.generator.ui

import android.app.Dialog
import android.os.Looper
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.dorletec.generator.R
import com.dorletec.generator.ui.StartFlowTest.Companion.allViews
import com.dorletec.generator.ui.StartFlowTest.Companion.viewWithText
import com.dorletec.generator.ui.home.HomeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun shownTiles(home: HomeActivity): List<String> =
        allViews(home.window.decorView).filter { it.isClickable && it.tag is String && it.tag != "customize" }
            .map { it.tag as String }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun customizeSheetSavesHiddenTileAndOrderThatHomeShows() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(listOf("support", "builder", "faq", "tutorial", "privacy", "orders", "prompts", "balloon", "growth_guide", "growth_tracker", "templates", "push", "promote", "ai_studio", "my_apps", "cloud", "add_ads"), shownTiles(home))

        viewWithText(home.window.decorView, "Customize").performClick()
        idle()
        val sheet = ShadowDialog.getLatestDialog()
        val rows = allViews(sheet.window!!.decorView).filterIsInstance<RecyclerView>().single()
        // Hide the FAQ tile with its eye toggle, then move Privacy policy up one row.
        allViews(rows).single { it.contentDescription == "Hide FAQ" }.performClick()
        idle()
        val privacyRow = allViews(rows).single { it.contentDescription == "Reorder Privacy policy" }.parent as android.view.View
        assertTrue(privacyRow.performAccessibilityAction(R.id.home_customize_action_move_up, null))
        allViews(sheet.window!!.decorView).single { it.contentDescription == "Grid" }.performClick()
        viewWithText(sheet.window!!.decorView, "Save").performClick()
        idle()

        assertFalse(sheet.isShowing)
        assertEquals(listOf("support", "builder", "privacy", "tutorial", "orders", "prompts", "balloon", "growth_guide", "growth_tracker", "templates", "push", "promote", "ai_studio", "my_apps", "cloud", "add_ads"), shownTiles(home))
        val saved = HomeLayout.load(home)
        assertEquals(HomeLayout.MODE_GRID, saved.mode)
        assertEquals(setOf("faq"), saved.hidden)
        // A later visit shows the same layout.
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(listOf("support", "builder", "privacy", "tutorial", "orders", "prompts", "balloon", "growth_guide", "growth_tracker", "templates", "push", "promote", "ai_studio", "my_apps", "cloud", "add_ads"), shownTiles(again))
    }

    @Test
    fun liveSupportOpensChatThatThePageCanClose() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        allViews(home.window.decorView).single { it.tag == "support" }.performClick()
        idle()
        val chat: Dialog = ShadowDialog.getShownDialogs().first { d -> allViews(d.window!!.decorView).any { it is WebView } }
        val web = allViews(chat.window!!.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://support.northwind.example/chat", shadowOf(web).lastLoadedUrl)
        // The page's "close" calls the Android bridge.
        (shadowOf(web).getJavascriptInterface("Android") as LiveChatBridge).closeChat()
        idle()
        assertFalse(chat.isShowing)
    }

    @Test
    fun tileOpensItsScreen() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        allViews(home.window.decorView).single { it.tag == "tutorial" }.performClick()
        assertEquals(TutorialActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun newTileIsBadgedUntilTheLayoutIsSavedAgain() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        HomeLayout.save(home, HomeLayout.Saved(known = setOf("support", "faq", "tutorial", "orders", "prompts", "balloon", "growth_guide", "growth_tracker", "templates", "push", "promote")))
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val privacy = allViews(again.window.decorView).single { it.tag == "privacy" }
        assertTrue(allViews(privacy).any { it is android.widget.TextView && it.text == "NEW" })
        assertFalse(allViews(allViews(again.window.decorView).single { it.tag == "faq" })
            .any { it is android.widget.TextView && it.text == "NEW" })
    }
}
