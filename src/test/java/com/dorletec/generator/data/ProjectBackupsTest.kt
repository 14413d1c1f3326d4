/*
 * Checks ProjectBackups end to end. A project file is backed up with a label, found again by
 * package from its stored meta, restored over the changed source and then deleted.
 */
package com.dorletec.generator.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectBackupsTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun backupIsListedFromItsMetaAndRestoresTheSource() {
        val source = File(ctx.filesDir, "zip_projects/z1.zip").apply { parentFile!!.mkdirs(); writeText("v1") }
        val made = ProjectBackups.createBackup(ctx, "com.ex.a", "Before ads", source)
        // The source is changed after the backup, so the restore below must bring back the copied
        // content rather than the current file.
        source.writeText("v2")

        val listed = ProjectBackups.listBackups(ctx, "com.ex.a").single()
        // The listed backup equals the one returned at creation, so every field is read back from
        // the meta.
        assertEquals(made, listed)
        assertEquals("Before ads", listed.label)
        assertEquals(source.absolutePath, listed.sourcePath)

        assertTrue(ProjectBackups.restoreBackup(listed))
        assertEquals("v1", source.readText())
        assertTrue(ProjectBackups.deleteBackup(ctx, listed))
        assertTrue(ProjectBackups.listBackups(ctx, "com.ex.a").isEmpty())
    }
}
