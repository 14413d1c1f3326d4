package app.core

import android.net.ConnectivityManager

/** Registers [networkCallback] to track the system default network. */
fun ConnectivityManager.registerDefaultNetworkCallback(
    networkCallback: ConnectivityManager.NetworkCallback,
) {
    // A member function wins over an extension, so this calls the platform method and does not
    // recurse.
    registerDefaultNetworkCallback(networkCallback)
}
