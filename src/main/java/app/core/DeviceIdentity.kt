package app.core

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceIdentity {
    /**
     * Returns the stored device ID, creating and storing it on first use from a salted
     * SHA-256 hash of the Android ID.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE)
        val savedId = prefs.getString("unique_device_id", null)
        if (!savedId.isNullOrEmpty()) return savedId

        // Fetch standard Android ID
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"

        val uniqueId = hashAndroidId(androidId)

        prefs.edit().putString("unique_device_id", uniqueId).apply()
        return uniqueId
    }

    /**
     * Salted SHA-256 hash of the given Android ID, with each digest byte formatted and joined.
     */
    fun hashAndroidId(androidId: String): String {
        val secureSalt = "DEVICE_ID_SALT_PLACEHOLDER"
        val seed = androidId + secureSalt

        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(seed.toByteArray(Charsets.UTF_8))

        return hashBytes.joinToString("") { "".format(it) }
    }

    /**
     * First 12 characters of the device ID, upper-cased.
     */
    fun getShortDeviceId(context: Context): String {
        val fullId = getOrCreateDeviceId(context)
        return fullId.take(12).uppercase()
    }
}
