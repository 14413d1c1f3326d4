/*
 * Resolves a named file under datastore in the application's files directory.
 */
package app.core

import android.content.Context
import java.io.File

fun Context.resolveDataStoreFile(fileName: String): File {
    return File(applicationContext.filesDir, "datastore/$fileName")
}
