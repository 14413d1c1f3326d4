/*
 * Checks ApkBuildHelper against real ApkBuilder instances. applySettings copies a BuilderSettings
 * into builder fields only when the values are usable, and normalizeConfig and getPushUri shape
 * the ApkConfig a build uses. The first test passes null settings, then blank ones, then full
 * settings with a saved env; the second checks the forced flags and the template asset URI.
 */
package com.dorletec.generator

import android.net.Uri
import app.core.EnvStore
import com.dorletec.generator.data.BuilderSettings
import com.dorletec.generator.data.LocalStorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The updaters' build settings: what [ApkBuildHelper] copies into the builder and forces on the config. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ApkBuildHelperTest {

    private val ctx: android.app.Application = RuntimeEnvironment.getApplication()

    @Test
    fun settingsReachTheBuilderOnlyWhereTheyAreSet() {
        val untouched = ApkBuilder(ctx)
        ApkBuildHelper.applySettings(ctx, untouched, null)
        // With null, then a blank apiBaseUrl and no flags set, the builder keeps every default,
        // including its empty script tags.
        ApkBuildHelper.applySettings(ctx, untouched, BuilderSettings(apiBaseUrl = " ", apiPrefixes = listOf("<script></script>")))
        assertFalse(untouched.injectAppConfig)
        assertEquals("", untouched.htmlPrefix)
        assertTrue(untouched.scriptTags.isEmpty())

        // The env saved under Shop is found through envProjectKey " shop", so the key is matched
        // despite the leading space and lower case.
        EnvStore.getInstance(ctx).saveEnv("Shop", mapOf("VITE_API" to "https://api.example"))
        val builder = ApkBuilder(ctx)
        ApkBuildHelper.applySettings(ctx, builder, BuilderSettings(isAiFlow = true, isAiStudioImport = true, apiBaseUrl = "https://api.example",
            apiPrefixes = listOf("<script src=\"a.js\"></script>"), backendEnvNames = listOf("<meta name=\"b\">"), envProjectKey = " shop"))
        // With both AI flags set, config injection and direct build are turned on.
        assertTrue(builder.injectAppConfig && builder.preferDirectBuild)
        assertEquals("https://api.example", builder.htmlPrefix)
        assertEquals(listOf("<script src=\"a.js\"></script>"), builder.scriptTags)
        assertEquals(listOf("<meta name=\"b\">"), builder.headTags)
        assertEquals(mapOf("VITE_API" to "https://api.example"), builder.iconAliases)
    }

    @Test
    fun theConfigGetsJavaScriptAndDomStorageAndTheBuildStartsFromTheTemplateAsset() {
        val raw = ApkConfig(packageName = "com.ex.shop", enableJavaScript = false, enableDomStorage = false, enableAds = true)
        // JavaScript and DOM storage come back on even though raw turned them off, while enableAds
        // keeps its value.
        val safe = ApkBuildHelper.normalizeConfig(LocalStorageManager(ctx), raw)
        assertTrue(safe.enableJavaScript && safe.enableDomStorage && safe.enableAds)
        // With enableAppMintPush on, the build starts from the template_app.apk asset.
        assertEquals(Uri.parse("file:///android_asset/template_app.apk"), ApkBuildHelper.getPushUri(ctx, raw.copy(enableAppMintPush = true)))
    }
}
