package com.dorletec.generator.sandbox

import android.content.Context
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File

/**
 * Manages the on-disk project workspace that the in-app sandbox compiles.
 *
 * Projects live under `filesDir/sandbox/projects/<projectId>/`. Within each project
 * `node_modules` is either a symlink to the toolchain bundle's own `node_modules`
 * or a per-entry hard-link mirror of it.
 */
class ProjectStore(private val context: Context) {

    /** Where all projects live. */
    val projectsDir: File get() = File(context.filesDir, "sandbox/projects").also { it.mkdirs() }

    /**
     * Result of creating a fresh project: `id`, `rootDir` absolute path, and the linked
     * `node_modules` location.
     */
    data class Project(
        val id: String,
        val displayName: String,
        val rootDir: File,
        val toolchainNodeModulesDir: File,
    )

    /**
     * Create an empty project whose `node_modules` mirrors the vendored `node_modules` from
     * the toolchain bundle.
     */
    fun createProject(
        paths: SandboxBootstrap.BootstrapPaths,
        newProjectId: String,
        displayName: String,
    ): SandboxResult<Project> {
        /**
         * Checked before mkdirs, so the failure cleanups below only ever delete a directory this
         * call created, never an existing project.
         */
        val rootDir = File(projectsDir, newProjectId)
        if (rootDir.exists()) {
            return SandboxResult.Failure("Project already exists: $newProjectId")
        }
        rootDir.mkdirs()
        val vendoredNodeModulesParent = File(paths.toolchainNodeModulesParent, "node_modules")
        if (!vendoredNodeModulesParent.isDirectory) {
            // The half-made root is removed so a retry with the same id is not refused as "already
            // exists".
            rootDir.deleteRecursively()
            return SandboxResult.Failure(
                "Vendored node_modules missing: ${vendoredNodeModulesParent.absolutePath}",
            )
        }
        // Per-entry hard-link mirror under the project's node_modules.
        val projectNodeModules = File(rootDir, "node_modules").also { it.mkdirs() }
        return try {
            // A null listing (unreadable directory) counts as empty, so the project still succeeds
            // with an empty node_modules.
            for (entry in vendoredNodeModulesParent.listFiles().orEmpty()) {
                // These names are matched only at the top level of node_modules. Entries with the
                // same name deeper in the tree are still mirrored.
                if (entry.name == ".package-lock.json") continue
                if (entry.name == ".bin") continue
                if (entry.name == ".vite") continue
                linkOrCopyTree(entry, File(projectNodeModules, entry.name))
            }
            // toolchainNodeModulesDir records the vendored source, not the project's own mirror.
            SandboxResult.Success(Project(newProjectId, displayName, rootDir, vendoredNodeModulesParent))
        } catch (e: Exception) {
            // Deleting the hard links removes only the project's names for them, so the vendored
            // files survive this cleanup.
            rootDir.deleteRecursively()
            SandboxResult.Failure("Failed seeding node_modules: ${e.message}", e)
        }
    }

    /**
     * Create a project by copying a named starter payload into a fresh project directory
     * and symlinking the toolchain's `node_modules` into it.
     */
    fun createFromStarter(
        paths: SandboxBootstrap.BootstrapPaths,
        manifest: ToolchainManifest,
        starterName: String,
        newProjectId: String,
        displayName: String,
    ): SandboxResult<Project> {
        val starter = manifest.starterAssets.firstOrNull { it.name == starterName }
            ?: return SandboxResult.Failure("Unknown starter: $starterName")
        val starterDir = File(paths.startersDir, starter.extractedDirName)
        if (!starterDir.isDirectory) {
            return SandboxResult.Failure("Starter payload missing on disk: ${starterDir.absolutePath}")
        }
        val rootDir = File(projectsDir, newProjectId)
        if (rootDir.exists()) {
            return SandboxResult.Failure("Project already exists: $newProjectId")
        }
        rootDir.mkdirs()
        val toolchainNodeModulesDir = File(paths.toolchainNodeModulesParent, "node_modules")
        return try {
            // Copy the starter tree into the fresh project directory.
            starterDir.copyRecursively(rootDir)
            val error = linkNodeModules(rootDir, toolchainNodeModulesDir)
            if (error != null) {
                rootDir.deleteRecursively()
                return SandboxResult.Failure(error)
            }
            SandboxResult.Success(Project(newProjectId, displayName, rootDir, toolchainNodeModulesDir))
        } catch (e: Exception) {
            rootDir.deleteRecursively()
            SandboxResult.Failure("Failed to copy starter: ${e.message}", e)
        }
    }

    /**
     * Remove a project directory. Symlinks are unlinked rather than followed, so the
     * underlying toolchain bundle's node_modules is never deleted.
     */
    fun deleteProject(projectId: String): Boolean {
        return deleteTree(File(projectsDir, projectId))
    }

    /**
     * Symlink-safe recursive delete. If the target is a symlink, we just unlink it; if it's
     * a real directory, we walk children manually, unlinking symlinks in place.
     */
    private fun deleteTree(target: File): Boolean {
        // exists() is false for a broken symlink, but lstat still sees it, so dangling links are
        // removed too. The result is false only when nothing is there.
        if (!target.exists() && !isSymbolicLink(target)) return false
        return try {
            // The symlink test must come before isDirectory, which follows links and would recurse
            // into the toolchain's node_modules.
            if (isSymbolicLink(target)) {
                target.delete()
            } else if (target.isDirectory) {
                // Child failures are ignored here. They surface through the delete below, which
                // fails on a non-empty directory.
                target.listFiles()?.forEach { deleteTree(it) }
                target.delete()
            } else {
                target.delete()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Per-entry hardlink mirror: files get hard-linked into the target tree and directories
     * get recreated. Falls back to a byte copy when linking fails.
     */
    private fun linkOrCopyTree(source: File, target: File) {
        if (source.isDirectory) {
            target.mkdirs()
            val children = source.listFiles() ?: return
            for (child in children) {
                linkOrCopyTree(child, File(target, child.name))
            }
            return
        }
        try {
            // A hard link shares data with the bundle file, so editing a mirrored file in place
            // also changes the bundle. Linking fails across filesystems or onto an existing name.
            android.system.Os.link(source.absolutePath, target.absolutePath)
        } catch (e: ErrnoException) {
            // An IOException from the copy propagates to createProject, which removes the project.
            source.copyTo(target, overwrite = true)
        }
    }

    /**
     * Returns true if [file] is itself a symlink (using lstat semantics).
     */
    private fun isSymbolicLink(file: File): Boolean {
        return runCatching {
            val stat = android.system.Os.lstat(file.absolutePath)
            // st_mode also carries permission bits, so only the S_IFMT type field is compared. The
            // infix `and` binds tighter than `==`.
            stat.st_mode and OsConstants.S_IFMT == OsConstants.S_IFLNK
        }.getOrDefault(false)
    }

    /**
     * `File.exists()` follows symlinks; for "does the link itself exist" we want lstat
     * (so broken symlinks count as present for the purpose of replacing them).
     */
    private fun existsNoFollow(file: File): Boolean {
        return runCatching {
            // Any lstat error, including a permission error, counts as absent.
            android.system.Os.lstat(file.absolutePath)
            true
        }.getOrDefault(false)
    }

    /**
     * Read a single project file as text. The path is relative to the project root and
     * validated against `..` escapes.
     */
    fun readProjectFile(project: Project, relPath: String): SandboxResult<String> {
        val target = resolveInProject(project.rootDir, relPath)
            ?: return SandboxResult.Failure("Path escapes project: $relPath")
        if (!target.isFile) return SandboxResult.Failure("File not found: $relPath")
        return SandboxResult.Success(target.readText())
    }

    /**
     * Overwrite a single file with the given contents, creating parent directories as needed.
     */
    fun writeProjectFile(project: Project, relPath: String, contents: String): SandboxResult<Unit> {
        val target = resolveInProject(project.rootDir, relPath)
            ?: return SandboxResult.Failure("Path escapes project: $relPath")
        target.parentFile?.mkdirs()
        // Unlink first so a hard-linked mirror entry gets a fresh file instead of shared data.
        if (target.isFile) target.delete()
        target.writeText(contents)
        return SandboxResult.Success(Unit)
    }

    private fun resolveInProject(projectDir: File, relPath: String): File? {
        // canonicalFile resolves both `..` and symlinks. A path through the node_modules symlink
        // therefore lands in the toolchain and is rejected.
        val candidate = File(projectDir, relPath).canonicalFile
        val root = projectDir.canonicalFile
        // The trailing separator stops sibling prefixes. For root /p/a,
        // "/p/ab/x".startsWith("/p/a/") is false.
        val rootPrefix = root.absolutePath + File.separator
        val candidateAbs = candidate.absolutePath
        // An empty relPath resolves to the root itself and is allowed.
        return if (candidateAbs.startsWith(rootPrefix) || candidate == root) candidate else null
    }

    /**
     * Symlink the toolchain bundle's `node_modules` into the project. Returns an error
     * message on failure, or null on success.
     */
    fun linkNodeModules(projectDir: File, toolchainNodeModulesDir: File): String? {
        if (!toolchainNodeModulesDir.isDirectory) {
            return "Toolchain node_modules missing: ${toolchainNodeModulesDir.absolutePath}"
        }
        val projectNodeModules = File(projectDir, "node_modules")
        // lstat-aware existence check: `File.exists()` follows symlinks, so a broken
        // symlink would slip past it. Use `Os.lstat` directly so we treat any directory
        // entry (including a broken symlink) as a thing that needs deleting first.
        return try {
            if (existsNoFollow(projectNodeModules)) {
                // delete() fails silently on a non-empty real directory, such as one copied from a
                // starter. The symlink call below then throws and the error is reported.
                projectNodeModules.delete()
            }
            android.system.Os.symlink(toolchainNodeModulesDir.absolutePath, projectNodeModules.absolutePath)
            null
        } catch (e: ErrnoException) {
            // Report failure rather than falling back to a hard-link mirror.
            "Failed to symlink node_modules: ${e.message}"
        }
    }
}
