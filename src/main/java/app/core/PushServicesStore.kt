package app.core

import android.content.Context
import android.net.Uri
import java.io.File

/** The google-services.json uploaded for each generated app, kept in the app's private files. */
object PushServicesStore {
    private fun fileFor(ctx: Context, packageName: String): File =
        File(File(File(ctx.filesDir, "push_services"), packageName), "google-services.json")

    fun saveGoogleServices(ctx: Context, packageName: String, json: String) {
        val file = fileFor(ctx, packageName)
        file.parentFile?.mkdirs()
        file.writeText(json)
    }

    /** The stored file as a file Uri, or null when none was uploaded for [packageName]. */
    fun googleServicesUri(ctx: Context, packageName: String): Uri? =
        fileFor(ctx, packageName).takeIf { it.isFile }?.let { Uri.fromFile(it) }
}
