package app.core

import android.content.Context

/** Ids the control server keys a device on. */
object DeviceIdProvider {
    fun getDeviceId(ctx: Context): String = DeviceIdentity.getOrCreateDeviceId(ctx)

    /** No advertising-id service is on the class path, so no advertising id is reported. */
    fun getAdvertisingId(@Suppress("UNUSED_PARAMETER") ctx: Context): String = ""
}
