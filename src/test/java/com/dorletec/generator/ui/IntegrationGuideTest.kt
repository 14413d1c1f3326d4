package com.dorletec.generator.ui

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class IntegrationGuideTest {

    private fun guide(section: Int) = Robolectric.buildActivity(
        IntegrationGuideActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), IntegrationGuideActivity::class.java)
            .putExtra("extra_section_id", section),
    ).setup().get()

    private fun stepText(a: IntegrationGuideActivity, step: Int, tag: String) =
        (a.window.decorView.findViewWithTag<View>("step:$step").findViewWithTag<View>(tag) as TextView).text.toString()

    @Test
    fun facebookLoginSectionInEnglish() {
        val a = guide(58)
        assertEquals("Create a Facebook app", stepText(a, 0, "title"))
        assertEquals("Copy the Client Token", stepText(a, 2, "title"))
        assertEquals("https://appmaker.example/fb-return/", stepText(a, 4, "code"))

        a.window.decorView.findViewWithTag<View>("step:0").findViewWithTag<View>("link").performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://developers.facebook.com/apps", view.dataString)

        a.window.decorView.findViewWithTag<View>("step:4").findViewWithTag<View>("copy").performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("https://appmaker.example/fb-return/", clip.getItemAt(0).text.toString())
    }

    @Test
    @Config(qualifiers = "de")
    fun facebookLoginSectionOnAGermanDeviceKeepsEnglishStepsWithoutGermanResources() {
        // GuideStepsTranslations looks for guide_facebook_login_<n>_title/_desc in values-de;
        // none exist for this section, so each step keeps its English text.
        val a = guide(58)
        assertEquals("de", a.resources.configuration.locales[0].language)
        assertEquals("Create a Facebook app", stepText(a, 0, "title"))
        assertEquals("Go live", stepText(a, 6, "title"))
    }

    @Test
    fun unknownSectionClosesTheScreen() {
        assertTrue(guide(999).isFinishing)
    }
}
