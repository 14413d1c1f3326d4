package com.dorletec.generator.ui

import android.content.Intent
import app.core.AiSessionStore
import app.core.HostTestSupport
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.ai.gen.GenerationController
import com.dorletec.generator.ai.AiSession
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Edits saved in the code viewer reach the studio's project bundle when the studio comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CodeViewerBundleTest {

    @Test
    fun codeViewerEditsAreWrittenIntoTheProjectBundle() {
        val app = RuntimeEnvironment.getApplication()
        HostTestSupport.resetSingleton(GenerationController::class.java, "instance")
        val store = AiSessionStore(app).also { AiSessionStore.setInstance(it) }
        val session = AiSession(id = "s1", name = "Shop", provider = "APPMINT", model = null, startMode = "prompt",
            isFramework = false, files = mapOf("index.html" to "<p>old</p>"), createdAt = 1, updatedAt = 1, tokensUsed = 0)
        store.saveSession(session)
        val studio = Robolectric.buildActivity(AiAppCreationActivity::class.java,
            Intent(app, AiAppCreationActivity::class.java).putExtra("resumeSessionId", "s1")).setup()
        // Opening the session writes its first bundle.
        val repo = studio.get().genRepo
        waitFor("the first bundle") { repo.outputFile != null }
        // The code viewer saves an edit into the session and a new file, then the studio is shown again.
        studio.get().startActivity(Intent(app, CodeViewerActivity::class.java).putExtra("session_id", "s1"))
        studio.pause()
        store.saveSession(session.copy(files = mapOf("index.html" to "<p>new</p>", "app.js" to "go()")))
        studio.resume()
        // Wait for the bundle with the viewer's edits.
        waitFor("the bundle") { runCatching { ZipFile(repo.outputFile!!).use { it.getEntry("app.js") != null } }.getOrDefault(false) }
        val zip = ZipFile(repo.outputFile!!)
        assertEquals("go()", zip.getInputStream(zip.getEntry("app.js")).bufferedReader().readText())
        assertEquals(mapOf("index.html" to "<p>new</p>", "app.js" to "go()"), repo.pendingRequestFlow.value!!.files)
        assertEquals("Shop · 2 files", studio.get().projectNameLabel!!.text.toString())
    }
}
