/*
 * Covers ValidationRules, whose checks return null for a valid value, or else a problem with a
 * resource id (res) and a message(context) that renders the user-facing text. It also covers
 * ApkConfigSerializer.buildJson, which writes the generated app's config.json, and
 * ApkConfig.fromJsonSafe, which restores a saved config from JSON.
 */
package com.dorletec.generator

import android.app.Application
import app.core.ResourceIds
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The wizard's rules for app settings and the generated app's config.json. */
@RunWith(RobolectricTestRunner::class)
class ApkConfigRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun invalidPackageNamesAndEmptyAppNamesAreRefused() {
        // Input made only of spaces is reported as empty rather than as badly formed.
        assertEquals(ResourceIds.package_name_empty, ValidationRules.validatePackageName(" ")!!.res)
        // The bad names cover a name with only two segments, an upper-case start, a segment that
        // begins with a digit, and a hyphen. Each name is passed as the assertion message so a
        // failure says which one slipped through. An underscore is accepted.
        for (bad in listOf("com.example", "Com.example.app", "com.1example.app", "com.example.my-app")) {
            assertEquals(bad, ResourceIds.package_name_invalid, ValidationRules.validatePackageName(bad)!!.res)
        }
        assertNull(ValidationRules.validatePackageName("com.example.trail_notes"))

        assertEquals(ResourceIds.app_name_empty, ValidationRules.validateAppName("   ")!!.res)
        // A single character is too short, and message(app) fills the resource text with the
        // minimum of 2.
        val short = ValidationRules.validateAppName("A")!!
        assertEquals("The app name needs at least 2 characters.", short.message(app))
        assertEquals(ResourceIds.app_name_invalid_chars, ValidationRules.validateAppName("Trail/Notes")!!.res)
        assertNull(ValidationRules.validateAppName("Trail Notes"))
    }

    @Test
    fun versionRulesFollowPlayLimitsAndTheLastRelease() {
        // "-3" is reported as not a number rather than as a negative number.
        assertEquals(ResourceIds.version_code_not_a_number, ValidationRules.validateVersionCode("-3")!!.res)
        // 2100000001 is one above 2,100,000,000 and is refused as too large.
        assertEquals(ResourceIds.version_code_too_large, ValidationRules.validateVersionCode("2100000001")!!.res)
        // With update = true, the code must be higher than lastShipped. So 7 against a last
        // release of 7 fails, and the message asks for 8. Without update, the same 7 is accepted.
        val notAbove = ValidationRules.validateVersionCode("7", lastShipped = 7, update = true)!!
        assertEquals("The last release used version code 7. An update needs 8 or higher.", notAbove.message(app))
        assertNull(ValidationRules.validateVersionCode("7", lastShipped = 7))
        // "1" has no dot-separated parts and is invalid, while "1.100" has a part above the
        // allowed size.
        assertEquals(ResourceIds.version_name_invalid, ValidationRules.validateVersionName("1")!!.res)
        assertEquals(ResourceIds.version_part_too_large, ValidationRules.validateVersionName("1.100")!!.res)
        assertNull(ValidationRules.validateVersionName("2.3.4"))
        // Each part takes two decimal digits under the major number: 2 × 10000 + 3 × 100 + 4 =
        // 20304. This is why a part of 100 is refused.
        assertEquals(20304, ApkConfig.parseVersionCode("2.3.4"))
    }

    @Test
    fun configJsonHoldsTheSettingsWithoutThePlainPin() {
        val config = ApkConfig(
            appName = "Trail Notes",
            websiteUrl = "https://trail.example",
            appMode = "livedev",
            liveDevHost = "192.0.2.10:5173",
            enablePinLock = true,
            pinCode = "4821",
            enableBottomNav = true,
            growth = GrowthSettings(revenueCatEnabled = true, revenueCatApiKey = "sk_secret"),
            permissions = AppPermissions(microphone = true, reminders = true, useExactAlarm = true),
        )
        val text = ApkConfigSerializer(app).buildJson(config)
        val json = JSONObject(text)
        // The "livedev" mode is written as appMode "url" plus liveDev true, with the host kept as
        // given.
        assertEquals("url", json.getString("appMode"))
        assertTrue(json.getBoolean("liveDev"))
        assertEquals("192.0.2.10:5173", json.getString("liveDevHost"))
        // The plain PIN must not appear anywhere in the text. Only a 32-character salt and a
        // 64-character hash are written.
        assertFalse(text.contains("4821"))
        assertEquals(32, json.getString("pinSalt").length)
        assertEquals(64, json.getString("pinCodeHash").length)
        assertTrue(json.getBoolean("permMicrophone"))
        assertTrue(json.getBoolean("useExactAlarm"))
        assertTrue(json.getBoolean("enableBottomNav"))
        // A RevenueCat secret key never counts as ready, so no growth block is written.
        assertFalse(json.has("growth"))
        assertTrue(json.isNull("_sh"))
        assertEquals("", json.getString("generatorOneSignalAppId"))
    }

    @Test
    fun savedConfigJsonFallsBackToDefaultsAndRaisesTheTargetSdk() {
        // packageName null is treated as missing, so a name is derived from the app name ("7 Days"
        // gives com.webapp.app7days). The stored targetSdk of 30 is raised to 36. enableZoom keeps
        // its stored false, while the absent enablePullToRefresh takes its default of true.
        val restored = ApkConfig.fromJsonSafe("""{"appName":"7 Days","targetSdk":30,"enableZoom":false,"packageName":null}""")!!
        assertEquals("7 Days", restored.appName)
        assertEquals("com.webapp.app7days", restored.packageName)
        assertEquals(36, restored.targetSdk)
        assertFalse(restored.enableZoom)
        assertTrue(restored.enablePullToRefresh)
        // Text made only of whitespace gives null instead of a config.
        assertNull(ApkConfig.fromJsonSafe("  "))
    }
}
