package com.dorletec.generator.ui

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import app.core.AiSessionStore
import com.dorletec.generator.ai.AiSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CodeViewerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(id: String?) = Robolectric.buildActivity(CodeViewerActivity::class.java,
        Intent(app, CodeViewerActivity::class.java).apply { if (id != null) putExtra("session_id", id) }).setup().get()

    @Test fun editAndSaveAFileOfTheSession() {
        val store = AiSessionStore.getInstance(app)
        store.saveSession(AiSession(id = "s1", name = "Shop", provider = "appmint", model = null, startMode = "prompt",
            isFramework = false, files = mapOf("index.html" to "<p>old</p>"), createdAt = 1, updatedAt = 1, tokensUsed = 0))
        val a = open("s1")
        val page = shadowOf(StartFlowTest.allViews(a.window.decorView).filterIsInstance<WebView>().single())
            .getJavascriptInterface("Android")
        fun call(name: String, vararg args: Any): Any? =
            page.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(page, *args)
        assertEquals("Shop", call("getProjectName"))
        assertEquals("{\"index.html\":\"\\u003cp\\u003eold\\u003c/p\\u003e\"}", call("getFilesJson"))
        // The page reports an edit: back asks before leaving.
        call("setDirtyState", true)
        a.onBackPressed()
        assertEquals("Unsaved changes", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
        // Save writes the file back into the stored session.
        assertEquals(true, call("saveFile", "index.html", "<p>new</p>"))
        assertEquals("<p>new</p>", store.findSession("s1")!!.files!!["index.html"])
    }

    @Test fun noSessionClosesTheViewer() {
        assertTrue(open(null).isFinishing)
        assertEquals("No project is loaded.", ShadowToast.getTextOfLatestToast())
        assertTrue(open("gone").isFinishing)
        assertEquals("This project is no longer on this phone.", ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun appProviderSharesExternalFiles() {
        val f = File(app.getExternalFilesDir(null), "alt_icon_1.png").apply { parentFile?.mkdirs(); writeText("png") }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.provider", f)
        assertEquals("content://com.dorletec.generator.provider/external_files/alt_icon_1.png", uri.toString())
    }
}
