package app.core

import android.content.Context
import java.security.SecureRandom

/** A random secret made once per install; the cloud uses it to tell this phone's sessions apart. */
object DeviceKeyProvider {
    private const val PREFS = "appmint_device_key"
    private const val KEY = "device_key"

    fun getDeviceKey(ctx: Context): String = synchronized(this) {
        val prefs = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val key = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY, key).commit()
        key
    }
}
