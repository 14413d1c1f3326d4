package app.core

import java.io.File

/** Paths inside the app's own folders. */
object AppFiles {
    /**
     * [relative] resolved inside [base]; a path that would leave [base] (absolute, or through
     * "..") is refused.
     */
    fun resolve(base: File, relative: String): File {
        val target = File(base, relative).canonicalFile
        val root = base.canonicalFile
        require(target.path == root.path || target.path.startsWith(root.path + File.separator)) {
            "Path leaves its folder: $relative"
        }
        return target
    }

    /** The folder [name] inside [base], made if missing. */
    fun subdir(base: File, name: String): File = resolve(base, name).apply { mkdirs() }
}
