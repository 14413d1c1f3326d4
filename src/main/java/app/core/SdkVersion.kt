package app.core

import android.os.Build
import android.os.ext.SdkExtensions

/** The device's AdServices extension version (0 before Android 11), which picks ChatBackend's Topics backend. */
object SdkVersion {
    fun version(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) else 0
}
