package app.core

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/**
 * Saves exports where the user finds them: through MediaStore (Pictures, Movies or Download,
 * under [folder]) on Android 10+, or into the public folders on older versions (which need the
 * storage permission). Failures throw with a "storage_*" message that the screens explain.
 */
object ExportHelper {
    val instance: ExportHelper get() = this

    enum class Format(val mime: String, val extension: String) {
        PNG("image/png", "png"), JPEG("image/jpeg", "jpg"), SVG("image/svg+xml", "svg"),
        TXT("text/plain", "txt"), ZIP("application/zip", "zip"), MP4("video/mp4", "mp4");

        internal val isImage get() = this == PNG || this == JPEG
    }

    /** One saved export: its display name and where it went (relative path / file name). */
    data class SavedItem(val name: String, val path: String, val uri: Uri?)

    fun needsStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** A sub-folder for one app's exports: "DemoStudio/My App". */
    fun folder(base: String, appName: String): String =
        base + "/" + appName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "App" }

    fun exportBytes(ctx: Context, bytes: ByteArray, format: Format, folder: String, name: String): SavedItem {
        if (bytes.isEmpty()) throw IllegalStateException("storage_empty_write")
        val fileName = "${name.replace(Regex("[\\\\/:*?\"<>|]"), "_")}.${format.extension}"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val (collection, top) = when {
                format.isImage || format == Format.SVG -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
                format == Format.MP4 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
                else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_DOWNLOADS
            }
            val relative = "$top/$folder"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, format.mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, relative)
            }
            val uri = ctx.contentResolver.insert(collection, values) ?: throw IllegalStateException("storage_insert_failed")
            try {
                val out = ctx.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("storage_open_failed")
                out.use { it.write(bytes) }
            } catch (e: Exception) {
                runCatching { ctx.contentResolver.delete(uri, null, null) }
                throw e
            }
            return SavedItem(fileName, "$relative/$fileName", uri)
        }
        @Suppress("DEPRECATION")
        val top = Environment.getExternalStoragePublicDirectory(
            if (format.isImage || format == Format.SVG) Environment.DIRECTORY_PICTURES
            else if (format == Format.MP4) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_DOWNLOADS)
        val dir = File(top, folder)
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("storage_mkdir_failed")
        val file = File(dir, fileName).apply { writeBytes(bytes) }
        return SavedItem(fileName, file.absolutePath, Uri.fromFile(file))
    }

    fun exportFile(ctx: Context, file: File, format: Format, folder: String, name: String): SavedItem =
        exportBytes(ctx, file.readBytes(), format, folder, name)

    fun exportFile(ctx: Context, bytes: ByteArray, format: Format, folder: String, name: String): SavedItem =
        exportBytes(ctx, bytes, format, folder, name)

    fun build(ctx: Context, bytes: ByteArray, format: Format, folder: String, name: String): SavedItem =
        exportBytes(ctx, bytes, format, folder, name)

    /** Writes [entries] (name in the archive, file) as a ZIP to [out]. */
    fun zip(entries: List<Pair<String, File>>, out: java.io.OutputStream) {
        java.util.zip.ZipOutputStream(out).use { z ->
            entries.forEach { (name, file) ->
                z.putNextEntry(java.util.zip.ZipEntry(name))
                file.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
    }

    /** A content URI other apps may read (the app's FileProvider). */
    fun toUri(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
}
