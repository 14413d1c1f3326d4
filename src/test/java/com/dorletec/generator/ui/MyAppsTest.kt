package com.dorletec.generator.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import app.core.AiSessionStore
import app.core.HostTestSupport
import com.dorletec.generator.ai.AiSession
import com.dorletec.generator.cloud.CloudProjects
import com.dorletec.generator.cloud.CloudRules
import com.dorletec.generator.data.GeneratedAppData
import com.dorletec.generator.data.LocalStorageManager
import com.dorletec.generator.data.MediaProject
import com.dorletec.generator.data.SingleHtmlProject
import com.dorletec.generator.data.WebProject
import com.dorletec.generator.data.ZipProject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MyAppsTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val lsm = LocalStorageManager(ctx)

    @Before fun setUp() {
        androidx.work.impl.WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(ctx, Configuration.Builder().setExecutor(Executor { }).build())
        AiSessionStore.setInstance(AiSessionStore(ctx))
    }

    private fun saveAll() {
        val now = System.currentTimeMillis()
        lsm.saveWebProject(WebProject(id = "w1", appName = "News", packageName = "com.ex.news", appVersion = "1.1", updatedAt = now - 4000))
        val zip = File(ctx.filesDir, "shop.zip").apply { writeText("zip") }
        lsm.saveZipProject(ZipProject(id = "z1", appName = "Shop", packageName = "com.ex.shop", appVersion = "2.0",
            zipFilePath = zip.absolutePath, configJson = "{}", updatedAt = now - 3000))
        val html = File(ctx.filesDir, "page.html").apply { writeText("<p>") }
        lsm.saveSingleHtmlProject(SingleHtmlProject(id = "h1", appName = "Page", packageName = "com.ex.page",
            htmlFilePath = html.absolutePath, updatedAt = now - 2000))
        lsm.saveMediaProject(MediaProject(id = "m1", appName = "Docs", packageName = "com.ex.docs", appMode = "document",
            mediaDir = ctx.filesDir.absolutePath, updatedAt = now - 1000))
        AiSessionStore.of(ctx).saveSession(AiSession(id = "s1", name = "Todo idea", provider = "APPMINT", model = null,
            startMode = "prompt", isFramework = false, createdAt = now, updatedAt = now, tokensUsed = 0))
    }

    private fun titles(a: MyAppsActivity): List<String> =
        // Rows are read inside the scrolling list, not in the bottom tab bar.
        HostTestSupport.allViews(HostTestSupport.allViews(a.window.decorView).filterIsInstance<android.widget.ScrollView>().single())
            .filter { it.isClickable && it is android.widget.LinearLayout }
            .mapNotNull { row -> HostTestSupport.texts(row).firstOrNull() }

    private fun launch(): MyAppsActivity =
        Robolectric.buildActivity(MyAppsActivity::class.java).setup().get().also { a ->
            HostTestSupport.waitFor("the list") { titles(a).isNotEmpty() || HostTestSupport.texts(a.window.decorView).any { it.startsWith("No apps") } }
        }

    private fun chip(a: MyAppsActivity, name: String) =
        HostTestSupport.allViews(a.window.decorView).single { it.tag == "chip:$name" }.performClick()

    @Test
    fun listsDraftsAndEachKindOfBuiltAppUnderItsFilter() {
        saveAll()
        val a = launch()
        assertEquals(listOf("Todo idea", "Docs", "Page", "Shop", "News"), titles(a))
        assertTrue(HostTestSupport.texts(a.window.decorView).any { it.startsWith("ZIP project · v2.0 · ") })

        chip(a, "WEBSITE"); assertEquals(listOf("News"), titles(a))
        chip(a, "ZIP"); assertEquals(listOf("Shop"), titles(a))
        chip(a, "HTML"); assertEquals(listOf("Page"), titles(a))
        chip(a, "DOCUMENTS"); assertEquals(listOf("Docs"), titles(a))
        chip(a, "ALL"); assertEquals(5, titles(a).size)
    }

    @Test
    fun tappingABuiltAppOpensItForUpdateAndADraftInTheStudio() {
        saveAll()
        val a = launch()
        HostTestSupport.viewWithText(a.window.decorView, "Shop").let { it.parent.parent as View }.performClick()
        val update = shadowOf(a).nextStartedActivity
        assertEquals(UpdateAppActivity::class.java.name, update.component!!.className)
        assertEquals("com.ex.shop", update.getStringExtra("open_package"))

        HostTestSupport.viewWithText(a.window.decorView, "Todo idea").let { it.parent.parent as View }.performClick()
        val studio = shadowOf(a).nextStartedActivity
        assertEquals(AiAppCreationActivity::class.java.name, studio.component!!.className)
        assertEquals("s1", studio.getStringExtra("resumeSessionId"))
    }

    @Test
    fun deletingABuiltAppRemovesItsRecordHistoryAndCloudStateAfterConfirming() {
        saveAll()
        lsm.saveGeneratedApp(GeneratedAppData(id = "g1", appName = "Shop", packageName = "com.ex.shop", filePath = "/x/shop.apk", fileName = "shop.apk"))
        lsm.saveGeneratedApp(GeneratedAppData(id = "g2", appName = "News", packageName = "com.ex.news", filePath = "/x/news.apk", fileName = "news.apk"))
        CloudProjects.updateState(ctx, "zip:z1") { it.copy(location = CloudRules.Location.PHONE_AND_CLOUD, cloudId = "c1") }
        val a = launch()

        HostTestSupport.allViews(a.window.decorView).single { it.contentDescription == "Delete Shop" }.performClick()
        HostTestSupport.idle()
        assertTrue(HostTestSupport.dialogTexts().contains("Delete Shop?"))
        (HostTestSupport.latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        HostTestSupport.waitFor("the list without Shop") { "Shop" !in titles(a) }

        assertNull(lsm.getZipProjectById("z1"))
        assertEquals(listOf("g2"), lsm.getGeneratedApps().map { it.id })
        assertTrue("zip:z1" !in CloudProjects.getStates(ctx))
        assertEquals(listOf("Todo idea", "Docs", "Page", "News"), titles(a))
    }

    @Test
    fun homeHasAMyAppsTile() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        HostTestSupport.allViews(home.window.decorView).single { it.tag == "my_apps" }.performClick()
        assertEquals(MyAppsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
