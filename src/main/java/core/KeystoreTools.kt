package core

import android.content.Context
import java.io.File

/**
 * Keeps the AppMint push key (the Firebase service-account JSON a build registers its app with)
 * per package, in the app's private files (`files/push_keys/<package>.json`).
 */
object KeystoreTools {
    private const val DIR = "push_keys"

    fun storeKey(context: Context, packageName: String, key: String) {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        File(dir, "$packageName.json").writeText(key)
    }
}
