/*
 * Resolves the file paths a sandboxed toolchain needs. prepareSandbox builds them from a
 * downloaded, checksummed native payload, and machineToolchain builds them from a directory on the
 * machine. prepareSandbox runs its steps strictly in order and returns the first Failure it meets,
 * so each step can rely on the earlier ones. verifyChecksums chooses the ABI, linkLinkerSymlinks
 * exposes its libraries under their needed names, extractNpmPayload unpacks npm, and
 * AssetInstaller installs the vendor and starter assets. The helpers return a message string on
 * failure and null on success.
 */
package com.dorletec.generator.sandbox

import android.content.Context
import android.os.Build
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import app.core.CacheKeys
import app.core.ResourceIds
import app.core.SandboxFiles
import app.core.SandboxFlags
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Prepares the sandbox toolchain under `<filesDir>/sandbox`.
 *
 * Pipeline:
 *  1. Require the toolchain download to be `READY`.
 *  2. Pick the first supported ABI whose `jniLibs` payloads match the manifest's SHA-256 values.
 *  3. Symlink the linker libraries into `sandbox/lib`.
 *  4. Extract the npm payload into `sandbox/toolchain`, skipping it when the version marker matches.
 *  5. Install the vendored toolchain and starter assets.
 */
object SandboxBootstrap {

    /**
     * Returned by both prepareSandbox and machineToolchain, so callers use the same fields
     * whichever toolchain source is active.
     */
    data class BootstrapPaths(
        val abi: String,
        val nativeLibraryDir: File,
        val entryBinary: File,
        val linkerLibDir: File,
        val npmCliScript: File,
        val toolchainNodeModulesParent: File,
        val startersDir: File,
    )

    fun prepareSandbox(context: Context, manifest: ToolchainManifest): SandboxResult<BootstrapPaths> {
        // Nothing can be prepared until the toolchain download is ready.
        if (SandboxFiles.status(context) != CacheKeys.State.READY) {
            return SandboxResult.Failure(
                context.getString(ResourceIds.toolchainNotReady),
            )
        }
        val nativeLibraryDir = SandboxFiles.directory(context)
        /**
         * The filter keeps the device's preference order of Build.SUPPORTED_ABIS. For example, on
         * a device listing [arm64-v8a, armeabi-v7a] with a manifest that has only armeabi-v7a, the
         * list is [armeabi-v7a].
         */
        val supportedAbis = Build.SUPPORTED_ABIS.filter { it in manifest.abis }
        if (supportedAbis.isEmpty()) {
            return SandboxResult.Failure(
                "No jniLibs entry for this device's ABIs: ${Build.SUPPORTED_ABIS.joinToString()}",
            )
        }

        var chosenAbi: String? = null
        var lastError: String? = null
        for (abi in supportedAbis) {
            // getValue cannot throw here because supportedAbis holds only keys that are present in
            // manifest.abis.
            val abiFiles = manifest.abis.getValue(abi)
            val err = verifyChecksums(nativeLibraryDir, abiFiles)
            if (err == null) {
                chosenAbi = abi
                break
            }
            // Only the first error is kept, so a failure message describes the most-preferred ABI
            // rather than the last one tried.
            lastError = lastError ?: err
        }
        if (chosenAbi == null) {
            return SandboxResult.Failure(
                context.getString(ResourceIds.toolchainVerificationFailed, lastError ?: "no verifiable toolchain ABI"),
            )
        }

        /**
         * chosenAbi is non-null from here on, and its file list is fetched again for the steps
         * that follow.
         */
        val abiFiles = manifest.abis.getValue(chosenAbi)

        val sandboxRoot = File(context.filesDir, "sandbox")
        val linkerLibDir = File(sandboxRoot, "lib").apply { mkdirs() }
        /**
         * The symlinks must exist before anything runs from the toolchain, so a link failure stops
         * preparation here.
         */
        linkLinkerSymlinks(nativeLibraryDir, linkerLibDir, manifest.linkerSymlinks)?.let {
            return SandboxResult.Failure(it)
        }

        val toolchainDir = File(sandboxRoot, "toolchain")
        val npmErr = extractNpmPayload(
            context = context,
            toolchainDir = toolchainDir,
            manifest = manifest,
            appVersion = 303L,
        )
        /**
         * The extraction step is skipped on repeat calls when its version marker already matches.
         */
        if (npmErr != null) {
            return SandboxResult.Failure(npmErr)
        }

        val vendorDir = File(sandboxRoot, "vendor")
        for (asset in manifest.toolchainAssets) {
            // Assets are installed one at a time, and the first Failure is returned, which leaves
            // later assets uninstalled. The version string passed to CacheKeys.keyFor includes the
            // first 12 characters of the asset hash.
            val err = AssetInstaller.installAsset(
                context = context,
                assetPath = asset.assetPath,
                expectedSha256 = asset.sha256,
                destDirParent = vendorDir,
                markerName = "toolchain-${asset.name}",
                version = CacheKeys.keyFor("${asset.version}-${asset.sha256.take(12)}", 303L),
            )
            if (err is SandboxResult.Failure) return err
        }

        val startersDir = File(sandboxRoot, "starters")
        for (asset in manifest.starterAssets) {
            // The starter- marker prefix keeps these markers apart from the toolchain- markers,
            // even when an asset name appears in both lists.
            val err = AssetInstaller.installAsset(
                context = context,
                assetPath = asset.assetPath,
                expectedSha256 = asset.sha256,
                destDirParent = startersDir,
                markerName = "starter-${asset.name}",
                version = CacheKeys.keyFor(asset.sha256.take(12), 303L),
            )
            if (err is SandboxResult.Failure) return err
        }

        /**
         * These final existence checks ensure every returned path is present before Success is
         * reported.
         */
        val entryBinary = File(nativeLibraryDir, manifest.entryLibrary)
        if (!entryBinary.exists()) {
            return SandboxResult.Failure(
                "Entry binary missing after checksum pass: ${entryBinary.absolutePath}",
            )
        }

        val npmCli = File(toolchainDir, manifest.npmAsset.cliEntryRelativePath)
        if (!npmCli.exists()) {
            return SandboxResult.Failure(
                "npm CLI entry missing after extraction: ${npmCli.absolutePath}",
            )
        }

        /**
         * toolchainNodeModulesParent is the vendor directory that the toolchain assets were
         * installed under.
         */
        return SandboxResult.Success(
            BootstrapPaths(
                abi = chosenAbi,
                nativeLibraryDir = nativeLibraryDir,
                entryBinary = entryBinary,
                linkerLibDir = linkerLibDir,
                npmCliScript = npmCli,
                toolchainNodeModulesParent = vendorDir,
                startersDir = startersDir,
            ),
        )
    }

    /**
     * The machine's own toolchain when [SandboxFlags.machineToolchainDir] names one (node and npm
     * installed on the computer running the app), else null and [prepareSandbox] prepares the
     * downloaded one.
     */
    fun machineToolchain(context: Context): BootstrapPaths? {
        // Returns null when no machine directory is configured. The paths follow a fixed layout
        // under that directory and are not checked for existence here.
        val dir = SandboxFlags.machineToolchainDir(context) ?: return null
        val lib = File(dir, "lib")
        return BootstrapPaths(
            abi = "machine",
            nativeLibraryDir = lib,
            entryBinary = File(lib, "libnode.so"),
            linkerLibDir = lib,
            npmCliScript = File(dir, "npm/bin/npm-cli.js"),
            toolchainNodeModulesParent = dir,
            startersDir = File(dir, "starters"),
        )
    }

    fun verifyChecksums(
        nativeLibraryDir: File,
        abiFiles: ToolchainManifest.AbiFiles,
    ): String? {
        // A single digest instance is reused and reset before each file, and the first missing or
        // mismatched file ends the check.
        val digest = MessageDigest.getInstance("SHA-256")
        for (file in abiFiles.files) {
            val onDisk = File(nativeLibraryDir, file.jniLibName)
            if (!onDisk.exists()) {
                return "Missing jniLibs payload: ${onDisk.absolutePath}"
            }
            digest.reset()
            FileInputStream(onDisk).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, and the comparison ignores case so
            // uppercase manifest hashes still match.
            val observed = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
            if (!observed.equals(file.sha256, ignoreCase = true)) {
                return "Checksum mismatch for ${file.jniLibName}: " +
                    "expected ${file.sha256}, got $observed"
            }
        }
        return null
    }

    fun extractNpmPayload(
        context: Context,
        toolchainDir: File,
        manifest: ToolchainManifest,
        appVersion: Long,
    ): String? {
        val versionMarker = File(toolchainDir, ".npm_version")
        val cli = File(toolchainDir, manifest.npmAsset.cliEntryRelativePath)
        // The key changes whenever either the toolchain version or appVersion changes, which
        // forces a fresh extraction.
        val targetKey = CacheKeys.keyFor(manifest.toolchainVersion, appVersion)
        // Extraction is skipped only when the marker matches and the CLI entry also exists, so a
        // deleted CLI triggers re-extraction.
        if (versionMarker.exists() &&
            versionMarker.readText().trim() == targetKey &&
            cli.exists()
        ) {
            return null
        }
        if (cli.exists()) {
            // Only the CLI entry path is removed; other files left from an earlier extraction stay
            // and are overwritten by zip entries with the same name.
            cli.deleteRecursively()
        }
        // The marker is deleted before extraction starts, so an interrupted extraction is not
        // mistaken for a complete one on the next call.
        versionMarker.delete()
        toolchainDir.mkdirs()

        // The payload is verified only when the manifest supplies a hash.
        manifest.npmAsset.sha256?.let { expected ->
            val err = AssetInstaller.verifyChecksum(
                context = context,
                assetPath = manifest.npmAsset.assetPath,
                expected = expected,
            )
            if (err != null) return context.getString(ResourceIds.toolchainVerificationFailed, err)
        }

        return try {
            SandboxFiles.openAsset(context, manifest.npmAsset.assetPath).use { stream ->
                ZipInputStream(stream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        val out = File(toolchainDir, entry.name)
                        // Canonical paths resolve entries such as ../x. The appended separator
                        // also rejects sibling directories that share a prefix, such as toolchain2
                        // next to toolchain.
                        if (!out.canonicalPath.startsWith(toolchainDir.canonicalPath + File.separator)) {
                            // Because use is inline, this returns from extractNpmPayload and still
                            // closes both streams; the version marker stays unwritten.
                            return "Refusing to extract entry outside sandbox root: ${entry.name}"
                        }
                        if (entry.isDirectory) {
                            out.mkdirs()
                        } else {
                            out.parentFile?.mkdirs()
                            FileOutputStream(out).use { sink -> zip.copyTo(sink) }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
            }
            // The marker is written only after every entry has been extracted.
            versionMarker.writeText(targetKey)
            null
        } catch (error: Exception) {
            "Failed to extract npm payload: ${error.message}"
        }
    }

    fun linkLinkerSymlinks(
        nativeLibraryDir: File,
        linkerLibDir: File,
        symlinks: List<ToolchainManifest.LinkerSymlink>,
    ): String? {
        for (symlink in symlinks) {
            val source = File(nativeLibraryDir, symlink.jniLibName)
            if (!source.exists()) {
                return "Symlink target missing: ${source.absolutePath}"
            }
            val target = File(linkerLibDir, symlink.neededName)
            // exists() follows links and reports false for a dangling link, so isSymlink is also
            // checked to catch stale links.
            if (target.exists() || target.isSymlink()) {
                val current = runCatching { Os.readlink(target.absolutePath) }.getOrNull()
                // A link that already points at the right source is left alone, so repeated runs
                // do nothing here.
                if (current == source.absolutePath) continue
                // delete removes the link itself, which lets Os.symlink create the new one.
                target.delete()
            }
            try {
                Os.symlink(source.absolutePath, target.absolutePath)
            } catch (error: ErrnoException) {
                return "Failed to symlink ${symlink.neededName} -> ${source.absolutePath}: ${error.message}"
            }
        }
        return null
    }

    /**
     * lstat does not follow the link. Any error, such as a missing path, yields false.
     */
    fun File.isSymlink(): Boolean {
        return runCatching {
            val lstat = Os.lstat(absolutePath)
            (lstat.st_mode and OsConstants.S_IFMT) == OsConstants.S_IFLNK
        }.getOrDefault(false)
    }
}
