package com.dorletec.generator.sandbox

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.InputStreamReader
import kotlin.text.Charsets

/**
 * Parse of the `toolchain/toolchain_manifest.json` asset bundled in the APK.
 */
data class ToolchainManifest(
    val manifestVersion: Int,
    val toolchainVersion: String,
    val source: String,
    val components: List<Component>,
    val entryLibrary: String,
    /** Per-ABI file list, keyed by ABI name. */
    val abis: Map<String, AbiFiles>,
    val linkerSymlinks: List<LinkerSymlink>,
    /** Bundled npm archive metadata. */
    val npmAsset: NpmAsset,
    /** Optional pinned tool archives. */
    val toolchainAssets: List<ToolchainAsset> = emptyList(),
    /** Optional bundled starter templates. */
    val starterAssets: List<StarterAsset> = emptyList(),
) {
    data class Component(
        val name: String,
        val version: String,
        val license: String,
    )

    data class ManifestFile(
        @SerializedName("jniLibName") val jniLibName: String,
        @SerializedName("sha256") val sha256: String,
    )

    data class AbiFiles(val files: List<ManifestFile>)

    data class LinkerSymlink(
        @SerializedName("neededName") val neededName: String,
        @SerializedName("jniLibName") val jniLibName: String,
    )

    /**
     * sha256 is nullable here, unlike ToolchainAsset and StarterAsset, so the npm archive may come
     * with no pinned hash.
     */
    data class NpmAsset(
        val assetPath: String,
        val extractedDirName: String,
        val cliEntryRelativePath: String,
        val sha256: String? = null,
    )

    /**
     * Optional tool archive descriptor.
     *
     * `extractedDirName` is the directory the archive is unpacked into;
     * `sha256` pins the exact bytes of the archive.
     */
    data class ToolchainAsset(
        val name: String,
        val assetPath: String,
        val extractedDirName: String,
        val sha256: String,
        val version: String,
    )

    /**
     * Optional starter-template descriptor.
     */
    data class StarterAsset(
        val name: String,
        val assetPath: String,
        val extractedDirName: String,
        val sha256: String,
        val displayName: String,
    )

    companion object {
        /**
         * Relative to the APK assets root, not a filesystem path.
         */
        private const val ASSET_PATH = "toolchain/toolchain_manifest.json"

        /** Loads and parses the manifest from APK assets. */
        fun loadManifest(context: Context): ToolchainManifest {
            // Both use blocks close the reader and the asset stream even when parsing throws, and
            // the return inside them still closes both. A missing asset makes open throw before
            // any parsing.
            context.assets.open(ASSET_PATH).use { input ->
                InputStreamReader(input, Charsets.UTF_8).use { reader ->
                    val manifest = Gson().fromJson(reader, ToolchainManifest::class.java)
                    return manifest.copy(
                        toolchainAssets = (manifest.toolchainAssets as List<ToolchainAsset>?) ?: emptyList(),
                        starterAssets = (manifest.starterAssets as List<StarterAsset>?) ?: emptyList(),
                    )
                }
            }
        }
    }
}
