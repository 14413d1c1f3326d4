/*
 * A single Robolectric test of SmokeRunner.runSmoke on a file map holding only app.js, with no
 * index page. The run must report ran false with an empty error list and must not create a
 * bundler_cache/smoke folder under filesDir.
 */
package com.dorletec.generator

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SmokeRunnerTest {

    @Test
    fun anAppWithoutAnIndexPageIsReportedAsNotRunAndNothingIsStaged() {
        val ctx = RuntimeEnvironment.getApplication()
        val result = runBlocking {
            SmokeRunner(ctx).runSmoke(mapOf("app.js" to "console.log(1)".toByteArray()), "root", listOf("Home"), {}, false, emptyMap(), null)
        }
        assertFalse(result.ran)
        assertTrue(result.errors.isEmpty())
        assertFalse(File(ctx.filesDir, "bundler_cache/smoke").exists())
    }
}
