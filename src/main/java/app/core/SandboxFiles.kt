package app.core

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * Where the downloaded sandbox toolchain (node, esbuild and their libraries) lives, and whether
 * the download finished: a `.ready` marker the download writes once every file is in place.
 */
object SandboxFiles {
    fun directory(context: Context): File = File(context.filesDir, "sandbox/jniLibs")

    fun status(context: Context): CacheKeys.State =
        if (File(directory(context), ".ready").isFile) CacheKeys.State.READY else CacheKeys.State.MISSING

    /** A toolchain payload bundled in the APK assets. */
    fun openAsset(context: Context, path: String): InputStream = AssetStreams.openAsset(context, path)
}
