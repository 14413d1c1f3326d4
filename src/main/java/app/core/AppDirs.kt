package app.core

import java.io.File

/** Named working folders under one of the app's own directories. */
object AppDirs {
    /** [parent]/[name], created (with its parents) when missing. */
    fun subDir(parent: File, name: String): File = File(parent, name).apply { mkdirs() }
}
