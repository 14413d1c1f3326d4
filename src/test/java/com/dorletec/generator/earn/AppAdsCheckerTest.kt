/*
 * Checks the pre-flight rules of AppAdsChecker on ApkConfig values. Each configured AdMob id is
 * checked for its shape, for test use and for its publisher. Page scripts are scanned for
 * AppMintAds calls, which are then compared with the configured units. The in-app check answer and
 * a sellers line are also parsed.
 */
package com.dorletec.generator.earn

import com.dorletec.generator.ApkConfig
import com.dorletec.generator.earn.AppAdsChecker.CodeFinding
import com.dorletec.generator.earn.AppAdsChecker.IdFinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pre-flight checks of a generated app's AdMob set-up. */
@RunWith(RobolectricTestRunner::class)
class AppAdsCheckerTest {
    /**
     * An app id separates the publisher and the number with ~, and a unit id with /; both ids here
     * share one publisher.
     */
    private val appId = "ca-app-pub-1234567890123456~1111111111"
    private val unit = "ca-app-pub-1234567890123456/2222222222"

    @Test
    fun swappedForeignAndTestIdsAreFound() {
        assertEquals(listOf(IdFinding.Ok), AppAdsChecker.checkIds(ApkConfig(enableAds = true, admobAppId = appId, admobBannerId = unit)))
        // With ads turned off, the ids are not checked at all, even a nonsense one.
        assertEquals(listOf(IdFinding.AdsOff), AppAdsChecker.checkIds(ApkConfig(admobAppId = "nonsense")))
        // Each slot's finding names the slot and which kind of id was put in the wrong place.
        assertEquals(
            listOf(IdFinding.Malformed("app", "unit_as_app"), IdFinding.Malformed("banner", "app_as_unit")),
            AppAdsChecker.checkIds(ApkConfig(enableAds = true, admobAppId = unit, admobBannerId = appId)),
        )
        // A disabled interstitial slot is not checked at all.
        assertEquals(
            listOf(IdFinding.TestId, IdFinding.PublisherMismatch("rewarded")),
            AppAdsChecker.checkIds(ApkConfig(enableAds = true, admobAppId = appId, admobBannerId = unit,
                interstitialAdId = "junk", enableRewardAd = true, rewardAdId = "ca-app-pub-3940256099942544/5224354917")),
        )
    }

    @Test
    fun pageCallsAreMatchedToTheConfiguredUnitsAndTheCheckAnswerIsRead() {
        // The call in the .txt file is not counted while the one in game.JS is, so the file name
        // decides what is scanned, whatever its case.
        val calls = AppAdsChecker.scanPageCalls(mapOf(
            "index.html" to "<script>AppMintAds.banner.attach(document.body)</script>",
            "game.JS" to "if (AppMintAds.isReady('interstitial')) AppMintAds.show(\"interstitial\")",
            "notes.txt" to "AppMintAds.show('rewarded')",
        ))
        // isReady and show for interstitial produce a single entry in the set.
        assertEquals(AppAdsChecker.PageCalls(true, setOf("banner", "interstitial")), calls)
        val config = ApkConfig(enableAds = true, adControl = "developer", admobAppId = appId, admobBannerId = unit,
            enableRewardAd = true, rewardAdId = unit)
        // Under developer control, a configured rewarded unit that no page calls is reported as
        // unused, and an interstitial call with no unit id as nounit.
        assertEquals(listOf(CodeFinding("unused", "rewarded"), CodeFinding("nounit", "interstitial")),
            AppAdsChecker.findCodeMismatches(config, calls))
        // Under full control, a single auto finding is given instead.
        assertEquals(listOf(CodeFinding("auto")), AppAdsChecker.findCodeMismatches(config.copy(adControl = "full"), calls))

        val answer = AppAdsChecker.parseCheckResponse("""{"status":"done","testDevice":null,"formats":[
            {"type":"banner","unit":"u1","result":"ok","code":0,"ms":120},
            {"type":"rewarded","result":"skipped","code":null,"message":null}]}""")!!
        assertTrue(answer.allFormatsOk)
        assertFalse(answer.testDevice)
        // Missing or null fields take defaults: an empty unit and message, code -1 and a time of
        // 0.
        assertEquals(AppAdsChecker.FormatResult("rewarded", "", "skipped", -1, "", 0L), answer.formats[1])
        assertEquals(null, AppAdsChecker.parseCheckResponse("not json"))
        // The match ignores case and anything after the #.
        assertTrue(AppAdsChecker.containsDirectSeller("Google.com, PUB-1234567890123456, direct # ours",
            "pub-1234567890123456"))
    }
}
