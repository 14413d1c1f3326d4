/*
 * Builds NetworkState snapshots from Android connectivity data in two ways: by querying the active
 * network through ConnectivityManager, or by reading the capability flags of a NetworkCapabilities
 * object. Both paths fill the same four fields, and the factory at the end returns an observable
 * tracker of that state.
 */
package app.core
import androidx.core.net.ConnectivityManagerCompat
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import androidx.work.Logger

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

val TAG: String = Logger.tagWithPrefix("NetworkStateTracker")

/**
 * Returns false both when no capabilities come back and when the platform throws
 * SecurityException, which is logged at debug level.
 */
fun ConnectivityManager.isActiveNetworkValidated(): Boolean {
    return try {
        val networkCapabilities = networkCapabilitiesOf(activeNetwork)
        networkCapabilities != null && networkCapabilities.hasCapabilityFlag(16) // NET_CAPABILITY_VALIDATED = 16
    } catch (e: SecurityException) {
        Logger.get().debug(TAG, "Unable to validate active network", e)
        false
    }
}

/**
 * With no active network, isConnected and isNotRoaming are both false, while validation and
 * metering are still checked separately.
 */
fun ConnectivityManager.getActiveNetworkState(): NetworkState {
    @Suppress("deprecation")
    val activeNetworkInfo = activeNetworkInfo
    return NetworkState(
        isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected,
        isValidated = isActiveNetworkValidated(),
        isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(this),
        isNotRoaming = activeNetworkInfo != null && !activeNetworkInfo.isRoaming
    )
}

/**
 * A network lacking the not-metered capability counts as metered.
 */
fun NetworkCapabilities.fromNetworkCapabilities(): NetworkState {
    return NetworkState(
        isConnected = hasCapability(12), // NET_CAPABILITY_INTERNET = 12
        isValidated = hasCapability(16), // NET_CAPABILITY_VALIDATED = 16
        isMetered = !hasCapability(11), // NET_CAPABILITY_NOT_METERED = 11
        isNotRoaming = hasCapability(18) // 18 == networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
    )
}

fun createNetworkStateTracker(
    context: Context,
    taskExecutor: TaskExecutor
): ObservableState<NetworkState> {
    return NetworkStateTrackerImpl(context, taskExecutor)
}
