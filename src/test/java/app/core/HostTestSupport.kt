package app.core

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Helpers the hosting / GitHub / app-control tests share. */
object HostTestSupport {
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper while background I/O runs, until [done] holds (or 15 s pass). */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(30)
        }
        throw AssertionError("timed out waiting for $what; dialog shows ${dialogTexts()}")
    }

    fun allViews(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) }
        else listOf(root)

    fun texts(root: View): List<String> =
        allViews(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun viewWithText(root: View, text: String): View =
        allViews(root).first { it is TextView && it.text.toString() == text && it.isShown }

    /** Clears a cached singleton so each test starts from its own app's storage. */
    fun resetSingleton(owner: Class<*>, field: String, value: Any? = null) {
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun dialogTexts(): List<String> = latestDialog()?.window?.decorView?.let { texts(it) } ?: emptyList()

    /** The texts of every dialog that is showing. */
    fun shownDialogTexts(): List<String> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /** Taps [text] in the newest showing dialog that shows it. */
    fun tapInDialog(text: String) {
        val d = ShadowDialog.getShownDialogs().last { it.isShowing && text in texts(it.window!!.decorView) }
        viewWithText(d.window!!.decorView, text).performClick()
    }
}
