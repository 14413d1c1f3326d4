/*
 * Covers small host utilities: the byte cap of the HTTP client, splash text-size and animation
 * rules, file extensions from URIs, and colour parsing and contrast. Only the HTTP test uses the
 * network, through a local page server that replies to every request with the same long HTML body.
 */
package app.core

import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.webkit.MimeTypeMap
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class HostUtilitiesTest {

    private val page = object : StandInServer() {
        // The body is the 19-character title followed by 5000 "x" characters, far more than the
        // 100-byte cap below.
        override fun handle(call: Call) = Reply(200, "<title>Shop</title>" + "x".repeat(5000), "text/html")
    }.apply { start() }

    @After fun stop() = page.close()

    @Test
    fun simpleHttpStopsReadingAtTheByteCap() {
        val r = SimpleHttp.Client().get(page.url + "/", timeoutMillis = 6000, maxBodyBytes = 100)
        assertEquals(200, r.code())
        // Reading stops at exactly maxBodyBytes, so 100 of the roughly 5019 bytes come back and
        // the title is intact at the start.
        assertEquals(100, r.body().size)
        assertEquals("<title>Shop</title>", String(r.body()).take(19))
    }

    @Test
    fun splashNameSizeOnlyShipsInsideItsRangeAndUnknownAnimationsAreDropped() {
        assertEquals(30, SplashAnimations.sizeSpFor(30))
        assertNull(SplashAnimations.sizeSpFor(13))
        // 30 is accepted, while 13 and 65 both yield null for lying outside the allowed size
        // range.
        assertNull(SplashAnimations.validNameSize(65))
        // Names are trimmed and lower-cased before lookup, and a name not in the known set, like
        // "spin", gives null.
        assertEquals("fade", SplashAnimations.normalizeAnimation(" Fade "))
        assertNull(SplashAnimations.normalizeAnimation("spin"))
    }

    @Test
    fun extensionFallsBackToThePathWhenNoProviderTypeIsKnown() {
        val ctx = RuntimeEnvironment.getApplication()
        // With no provider type for a file URI, the path suffix is used and lower-cased, so "ZIP"
        // becomes "zip". A path without a dot gives "".
        assertEquals("zip", UriExtensions.extensionOf(ctx, Uri.parse("file:///sdcard/Download/site.ZIP")))
        assertEquals("", UriExtensions.extensionOf(ctx, Uri.parse("file:///sdcard/Download/README")))
    }

    @Test
    fun pushColoursParseHexAndPickReadableInk() {
        assertEquals(0xFF1A73E8.toInt(), ColorMath.parseHexColor("#1A73E8"))
        // The short form "fa0" doubles each digit to FFAA00 and works without "#". Opaque alpha FF
        // is added in both cases.
        assertEquals(0xFFFFAA00.toInt(), ColorMath.parseHexColor("fa0"))
        // "#12" has neither 3 nor 6 digits and is rejected.
        assertNull(ColorMath.parseHexColor("#12"))
        assertEquals(0xFFFFFFFF.toInt(), ColorMath.inkOn(0xFF1A73E8.toInt()))
        assertEquals(0xFF111827.toInt(), ColorMath.inkOn(0xFFFDE68A.toInt()))
        // readableAccent returns null when the pair lacks enough contrast, while accentOn returns
        // a colour reaching at least 3.0 against white.
        assertNull("yellow does not read on white", ColorMath.readableAccent(0xFFFDE68A.toInt(), 0xFFFFFFFF.toInt()))
        assertEquals(true, ColorMath.contrast(ColorMath.accentOn(0xFFFDE68A.toInt(), 0xFFFFFFFF.toInt()), 0xFFFFFFFF.toInt()) >= 3.0)
    }
}
