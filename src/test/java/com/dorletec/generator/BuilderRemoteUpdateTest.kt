/*
 * Tests the builder's remote-update checkbox against the Supabase setup from SupabaseTestBase,
 * started with "dev-remote-1". The test uses the base class's project, keys and sb fields.
 * openOnIntegrate fills the basics and advances to the integrate step. tick clicks the checkbox,
 * waits until it is enabled again and returns the status text. The tests check that a single
 * listed project is stored as the app's project, that an empty list shows its message, and that a
 * failed listing stores nothing.
 */
package com.dorletec.generator

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.core.SupabaseTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Ticking "remote update" in the builder picks the remote (Supabase) project of the app. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BuilderRemoteUpdateTest : SupabaseTestBase("dev-remote-1") {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the builder on its integrate step with the app com.example.shop. */
    private fun openOnIntegrate(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.et_app_name).setText("Shop")
        a.findViewById<EditText>(R.id.et_website_url).setText("https://shop.example")
        a.findViewById<EditText>(R.id.et_package_name).setText("com.example.shop")
        // Two Next clicks move from the basics step to the integrate step, where the checkbox is
        // shown.
        repeat(2) { a.findViewById<Button>(R.id.btn_next).performClick(); idle() }
        assertTrue(a.findViewById<CheckBox>(R.id.cb_remote_update).isShown)
        return a
    }

    /** Ticks (or unticks) the checkbox and waits for the pick to finish (the box is enabled again). */
    private fun MainActivity.tick(): String {
        val box = findViewById<CheckBox>(R.id.cb_remote_update)
        box.performClick()
        val until = System.currentTimeMillis() + 20_000
        // The do-while drains the looper at least once, even if the box was never disabled. The
        // wait stops after 20 seconds.
        do { Thread.sleep(20); idle() } while (!box.isEnabled && System.currentTimeMillis() < until)
        return findViewById<TextView>(R.id.tv_remote_update_status).text.toString()
    }

    @Test
    fun tickingRemoteUpdateWithOneProjectAppliesItAsTheAppsProject() {
        val a = openOnIntegrate()
        assertEquals("Selected shop. Ready to use.", a.tick())
        // The stored app project is a pair of the project ref and its name, and the Supabase URL
        // is built from the same ref.
        assertEquals(project.ref to "shop", keys.getAppProject("com.example.shop"))
        assertEquals("https://${project.ref}.supabase.co", keys.supabaseUrl)
    }

    @Test
    fun noProjectOrAFailedListingIsShownAsTheRemoteUpdateStatus() {
        val a = openOnIntegrate()
        // Empties the base class's project list, so the next listing finds nothing.
        sb.projects.clear()
        assertEquals("No remote projects found", a.tick())
        a.tick() // untick: nothing is listed
        app.core.ApiConfig.supabaseApiUrl = "http://127.0.0.1:1" // nothing answers there
        assertTrue(a.tick().startsWith("Remote update failed (list): "))
        // After the failed listing, no project is stored for the app.
        assertEquals(null, keys.getAppProject("com.example.shop"))
    }
}
