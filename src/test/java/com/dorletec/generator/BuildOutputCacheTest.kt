/*
 * Covers BuildOutputCache. computeDigest turns a build's sources, asset version and flags into a
 * key. saveCache stores the outputs in a directory named by that key under
 * filesDir/build_output_cache, with a manifest.json. loadCache returns the stored entry, or null
 * on a miss. markSmoked sets a flag that later loads see. The tests also show that an entry whose
 * files are gone is deleted on load, and that saving keeps only the four most recently used
 * entries, judged by the modification time of manifest.json.
 */
package com.dorletec.generator

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The cache of a build's compiled outputs, keyed by a digest of its inputs. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BuildOutputCacheTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is worked out again on each use from the application's filesDir.
     */
    private val root get() = File(app.filesDir, "build_output_cache")

    /**
     * Only the source text and devMode vary between keys; the asset version and pipeline flag stay
     * fixed.
     */
    private fun key(text: String, devMode: Boolean = false) =
        BuildOutputCache.computeDigest(mapOf("src/App.jsx" to text), "assets-1", sandboxPipeline = true, devMode = devMode)

    @Test
    fun outputsRoundTripUnderTheDigestOfTheirInputs() {
        // The digest is the same for the same inputs and changes when either the file content or
        // devMode changes.
        assertEquals(key("a"), key("a"))
        assertNotEquals(key("a"), key("b"))
        assertNotEquals(key("a"), key("a", devMode = true))

        val logo = File(app.cacheDir, "logo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // saveCache returns the cached copy of each asset file, keyed by its path in the output.
        // Reading it back shows the bytes were copied.
        val cachedAssets = BuildOutputCache.saveCache(app, key("a"), mapOf("index.html" to "<html>".toByteArray()), false, "root", mapOf("img/logo.png" to logo))!!
        assertTrue(cachedAssets.getValue("img/logo.png").readBytes().contentEquals(byteArrayOf(1, 2, 3)))

        val entry = BuildOutputCache.loadCache(app, key("a"))!!
        assertEquals("<html>", String(entry.files.getValue("index.html")))
        assertFalse(entry.smoked)
        // The smoked flag persists, so a later loadCache sees it as true.
        BuildOutputCache.markSmoked(app, key("a"))
        assertTrue(BuildOutputCache.loadCache(app, key("a"))!!.smoked)
        assertNull(BuildOutputCache.loadCache(app, key("b")))
    }

    @Test
    fun aCorruptEntryMissesAndOnlyTheFourNewestStay() {
        BuildOutputCache.saveCache(app, key("x"), mapOf("index.html" to ByteArray(1)), false, "root", emptyMap())
        // Deletes every file except manifest.json, so the manifest lists outputs that no longer
        // exist. loadCache then misses and removes the whole entry directory.
        File(root, key("x")).listFiles { f -> f.name != "manifest.json" }!!.forEach { it.delete() }
        assertNull(BuildOutputCache.loadCache(app, key("x")))
        assertFalse(File(root, key("x")).exists())

        // Each manifest's time is set after its save, 1,000,000 ms × (i + 1), so v1 is the oldest
        // at 1,000,000. When the fifth save prunes, v1 to v4 hold times of 1 to 4 million and v5
        // holds the current time. v1 is therefore the one removed.
        val keys = (1..5).map { key("v$it") }
        keys.forEachIndexed { i, k ->
            BuildOutputCache.saveCache(app, k, mapOf("index.html" to ByteArray(1)), false, "root", emptyMap())
            File(File(root, k), "manifest.json").setLastModified(1_000_000L * (i + 1))
        }
        // The fifth save pruned the least recently used entry.
        assertEquals(keys.drop(1).toSet(), root.list()!!.toSet())
    }
}
