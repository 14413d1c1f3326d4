package com.dorletec.generator

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** A project's configured keystore resolved against the key library. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class KeystoreResolverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun importedKeystoreResolvesAndAMissingOneDoesNot() {
        val imported = SigningKeyManager.importKeystore(app, javaClass.getResourceAsStream("/apk/upload.p12")!!, "secret123".toCharArray(), null)
        val resolved = KeystoreResolver.resolve(imported.path)!!
        assertEquals(imported.sha256, resolved.sha256)

        // A file that is not a key, and a key file that is gone, both resolve to nothing.
        val junk = File(app.filesDir, "junk.p12").apply { writeText("not a keystore") }
        assertNull(KeystoreResolver.resolve(junk.path))
        File(imported.path).delete()
        assertNull(KeystoreResolver.resolve(imported.path))
    }
}
