package app.core

import android.content.Context
import java.io.File
import java.io.InputStream

/**
 * On-device model files (the MiniLM embedding model and its vocabulary under "minilm/"): read from
 * the app's files dir ("models/<name>") when downloaded there, else from the APK's assets.
 */
object ModelAssets {
    private val REQUIRED = listOf("minilm/model.onnx", "minilm/vocab.txt")

    fun isAvailable(context: Context): Boolean = REQUIRED.all { exists(context, it) }

    fun open(context: Context, name: String): InputStream {
        val local = File(context.filesDir, "models/$name")
        return if (local.isFile) local.inputStream() else context.assets.open(name)
    }

    private fun exists(context: Context, name: String): Boolean =
        File(context.filesDir, "models/$name").isFile ||
            runCatching { context.assets.open(name).close(); true }.getOrDefault(false)
}
