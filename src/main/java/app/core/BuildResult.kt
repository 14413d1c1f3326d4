package app.core

import android.net.Uri
import java.io.File

/**
 * What one APK build produced: the APK (and the App Bundle when both were asked for), their Uris,
 * and the app identity the build was saved under.
 */
data class BuildResult(
    val apkFile: File,
    val apkUri: Uri? = null,
    val shareUri: Uri? = null,
    val signedFile: File? = null,
    val packageUri: Uri? = null,
    val aabFile: File? = null,
    val aabUri: Uri? = null,
    val isPreview: Boolean = false,
    val iconUri: Uri? = null,
    val splashUri: Uri? = null,
    val bannerUri: Uri? = null,
    val notificationUri: Uri? = null,
    val logoUri: Uri? = null,
    val savedPackageName: String? = null,
    val savedAppName: String? = null,
    val savedAppMode: String? = null,
)
