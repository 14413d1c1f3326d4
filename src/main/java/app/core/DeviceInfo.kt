package app.core

/**
 * This device as reported to the control server. AppControl builds it; the sync body
 * (RemoteConfigUtils.buildDeviceParams) reads the same values under its own names.
 */
data class DeviceInfo(
    val deviceId: String,
    val versionCode: Long,
    val versionName: String,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val sdkInt: Int,
    val androidVersion: String,
    val manufacturer: String,
    val model: String,
    val locale: String,
    val timezone: String,
    val adId: String,
    val installerPackage: String,
    val plan: String = "",
) {
    val installTime: Long get() = firstInstallTime
    val updateTime: Long get() = lastUpdateTime
    val sdk: Int get() = sdkInt
    val osRelease: String get() = androidVersion
    val make: String get() = manufacturer
    val installSource: String get() = installerPackage
}
