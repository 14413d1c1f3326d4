package app.core

import android.content.Context
import java.io.InputStream

/** Opens files bundled in the APK assets. */
object AssetStreams {
    fun openAsset(context: Context, path: String): InputStream = context.assets.open(path)
}
