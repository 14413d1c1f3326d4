/*
 * Drives the sandbox proof-of-concept screen under Robolectric by finding its buttons by label and
 * treating the last child of its first column as the log. Each test builds and sets up the
 * activity, clicks one button, then polls with idleUntil until the expected text appears in the
 * log. The polling is needed because the work finishes after the click returns.
 */
package com.dorletec.generator.sandbox

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SandboxPocActivityTest {

    /**
     * Polls at most 100 times, 20 ms apart (about two seconds), draining the main looper each time
     * so posted UI updates run. It returns quietly on timeout, so the assertion that follows is
     * what fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun theHarnessShowsTheKillSwitchAndLogsItsStatus() {
        val activity = Robolectric.buildActivity(SandboxPocActivity::class.java).setup().get()
        // commit() writes the flags synchronously, so they are stored before the button reads
        // them. Waiting for chipKill to show text lets the screen's first status pass finish
        // first.
        activity.getSharedPreferences("appmint_sandbox_flags", 0).edit()
            .putBoolean("kill_switch", true).putString("kill_reason", "maintenance").commit()
        idleUntil { activity.chipKill.text.isNotEmpty() }
        // This relies on the nesting content > root > column, with the log as the column's last
        // child.
        val column = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val log = column.getChildAt(column.childCount - 1) as TextView
        (0 until column.childCount).map { column.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text == "Kill switch" }.performClick()
        idleUntil { "isKilled" in log.text }
        assertTrue(log.text.toString(), "SandboxKillSwitch.isKilled   = true (reason: maintenance) [never synced]" in log.text)
    }

    @Test
    fun theLlmFixRunStopsWhenTheToolchainCannotBePrepared() {
        val activity = Robolectric.buildActivity(SandboxPocActivity::class.java).setup().get()
        val column = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val log = column.getChildAt(column.childCount - 1) as TextView
        (0 until column.childCount).map { column.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text == "LLM fix (single turn)" }.performClick()
        idleUntil { "[FAIL] toolchain" in log.text }
        // Exactly two non-blank lines means nothing was logged after the toolchain failure.
        assertEquals(2, log.text.lines().count { it.isNotBlank() })
        assertTrue(log.text.toString(), "toolchain/toolchain_manifest.json" in log.text)
    }
}
