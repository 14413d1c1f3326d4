package com.dorletec.generator.ui

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import app.core.AiKeyStore
import app.core.ApiConfig
import app.core.HostTestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.AiStandIn
import standin.SupabaseStorageStandIn

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RemoteUpdateEditorTest {

    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()
    private val storage = SupabaseStorageStandIn().apply { start() }
    private val backend = AiStandIn().apply { start() }

    @After fun stop() { ApiConfig.baseUrl = null; storage.close(); backend.close() }

    private fun manifest() = JSONObject(storage.text("appmint-remote/com.ex.shop/manifest.json")!!)

    @Test
    fun anEditIsPublishedShowsInTheHistoryAndIsRevertedAndAFailedPublishRefundsItsDiamond() {
        ApiConfig.baseUrl = backend.url
        // A device id as an earlier run stores it (the id's own format is hidden text).
        ctx.getSharedPreferences("web2apk_device_prefs", 0).edit().putString("unique_device_id", "dev-1").commit()
        AiKeyStore.getInstance(ctx).apply { setSupabaseUrl(storage.url); setServiceRoleKey("service-key") }
        storage.objects["appmint-remote/com.ex.shop/manifest.json"] = JSONObject().put("manifestFormat", 1).put("version", 1)
            .put("paused", false).put("config", JSONObject().put("announcementText", "Hello").put("announcementBgColor", "#112233"))
            .toString().toByteArray()
        val activity = Robolectric.buildActivity(RemoteUpdateEditorActivity::class.java,
            Intent(ctx, RemoteUpdateEditorActivity::class.java).putExtra("pkg", "com.ex.shop")).setup().get()
        val root = activity.window.decorView
        fun click(label: String) = HostTestSupport.viewWithText(root, label).performClick()
        HostTestSupport.waitFor("the manifest") { HostTestSupport.texts(root).contains("Live: v1") }

        HostTestSupport.allViews(root).filterIsInstance<EditText>().first { it.text.toString() == "Hello" }.setText("Sale today")
        click("Publish")
        HostTestSupport.waitFor("the publish") { HostTestSupport.texts(root).contains("Live: v2") }
        assertEquals("Sale today", manifest().getJSONObject("config").getString("announcementText"))
        assertEquals("#112233", manifest().getJSONObject("config").getString("announcementBgColor"))
        assertTrue(HostTestSupport.texts(root).any { it.startsWith("v1 · ") })
        assertEquals(2, backend.diamonds.wallets.values.single().balance)

        click("Revert all")
        HostTestSupport.waitFor("the revert") { HostTestSupport.texts(root).contains("Live: v3 (reverted to the shipped app)") }
        assertTrue(manifest().getBoolean("revertToShipped"))

        storage.failUploads = true
        click("Publish")
        HostTestSupport.waitFor("the refund") { backend.log.contains("POST /diamonds/refund") }
        HostTestSupport.waitFor("the failure") { ShadowToast.getTextOfLatestToast()?.contains("HTTP 500") == true }
        assertEquals(1, backend.diamonds.wallets.values.single().balance)
        assertEquals(3, manifest().getInt("version"))
    }
}
