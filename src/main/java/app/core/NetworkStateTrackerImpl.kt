/*
 * Starts from the active network's state, then keeps it current through a default-network callback
 * registered when the tracker becomes active and removed when it goes inactive. Capability changes
 * map the new capabilities straight into state; a loss re-reads the active network instead, since
 * the lost one no longer describes the device. Registration errors are logged and swallowed, so
 * the state simply stops updating.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.work.Logger
import androidx.work.impl.utils.taskexecutor.TaskExecutor

/**
 * Tracks the device's network state through the default-network callback while anyone listens
 * (what createNetworkStateTracker hands out).
 */
class NetworkStateTrackerImpl(
    context: Context,
    taskExecutor: TaskExecutor,
) : ObservableState<NetworkState>(context, taskExecutor) {

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            Logger.get().debug(TAG, "Network capabilities changed: $capabilities")
            setState(capabilities.fromNetworkCapabilities())
        }

        override fun onLost(network: Network) {
            Logger.get().debug(TAG, "Network connection lost")
            setState(connectivityManager.getActiveNetworkState())
        }
    }

    override fun computeInitialState(): NetworkState = connectivityManager.getActiveNetworkState()

    /**
     * An IllegalArgumentException or SecurityException here leaves the tracker without updates
     * until the next activation; nothing is rethrown.
     */
    override fun onActive() {
        try {
            Logger.get().debug(TAG, "Registering network callback")
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            Logger.get().error(TAG, "Received exception while registering network callback", e)
        } catch (e: SecurityException) {
            Logger.get().error(TAG, "Received exception while registering network callback", e)
        }
    }

    /**
     * Unregistering a callback that is not registered throws IllegalArgumentException, which is
     * only logged here.
     */
    override fun onInactive() {
        try {
            Logger.get().debug(TAG, "Unregistering network callback")
            connectivityManager.unregisterCallback(networkCallback)
        } catch (e: IllegalArgumentException) {
            Logger.get().error(TAG, "Received exception while unregistering network callback", e)
        } catch (e: SecurityException) {
            Logger.get().error(TAG, "Received exception while unregistering network callback", e)
        }
    }
}
