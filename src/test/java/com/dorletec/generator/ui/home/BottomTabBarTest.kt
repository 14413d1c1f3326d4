/*
 * Robolectric test, on SDK 35, of the bottom tab bar shared by the Home, My apps, Templates and
 * Pricing screens. Tabs are found as clickable views whose content description is the tab label.
 * Each tap is checked through the intent the activity recorded, and that same intent builds the
 * next screen, so one test walks Home → My apps → Templates → Pricing → Home.
 */
package com.dorletec.generator.ui.home

import android.app.Activity
import android.content.Intent
import app.core.HostTestSupport
import com.dorletec.generator.ui.HomeActivity
import com.dorletec.generator.ui.MyAppsActivity
import com.dorletec.generator.ui.PricingActivity
import com.dorletec.generator.ui.templates.TemplatesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BottomTabBarTest {

    /**
     * single fails unless exactly one clickable view on the screen has this label as its content
     * description.
     */
    private fun tab(a: Activity, label: String) =
        HostTestSupport.allViews(a.window.decorView).single { it.isClickable && it.contentDescription == label }

    @Test
    fun tabBarSwitchesBetweenTheFourTabs() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tab(home, "Home").performClick()
        assertNull(shadowOf(home).nextStartedActivity) // the current tab does nothing

        tab(home, "My apps").performClick()
        val toMyApps = shadowOf(home).nextStartedActivity
        assertEquals(MyAppsActivity::class.java.name, toMyApps.component!!.className)
        // FLAG_ACTIVITY_REORDER_TO_FRONT makes Android bring an existing instance of the screen
        // forward instead of stacking a new copy.
        assertTrue(toMyApps.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        // Building from the recorded intent gives My apps the same extras and flags the tab bar
        // sent.
        val myApps = Robolectric.buildActivity(MyAppsActivity::class.java, toMyApps).setup().get()
        // Each screen marks its own tab as selected.
        assertTrue(tab(myApps, "My apps").isSelected)
        tab(myApps, "Templates").performClick()
        val toTemplates = shadowOf(myApps).nextStartedActivity
        assertEquals(TemplatesActivity::class.java.name, toTemplates.component!!.className)

        val templates = Robolectric.buildActivity(TemplatesActivity::class.java, toTemplates).setup().get()
        tab(templates, "Pricing").performClick()
        val toPricing = shadowOf(templates).nextStartedActivity
        assertEquals(PricingActivity::class.java.name, toPricing.component!!.className)

        val pricing = Robolectric.buildActivity(PricingActivity::class.java, toPricing).setup().get()
        tab(pricing, "Home").performClick()
        // Pricing's Home tab starts HomeActivity, which closes the loop back to the first screen.
        assertEquals(HomeActivity::class.java.name, shadowOf(pricing).nextStartedActivity.component!!.className)
    }
}
