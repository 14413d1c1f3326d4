/*
 * Thin extension wrappers that forward straight to ConnectivityManager and NetworkCapabilities
 * calls, adding no logic of their own.
 */
package app.core

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

fun ConnectivityManager.networkCapabilitiesOf(network: Network?) = getNetworkCapabilities(network)

fun NetworkCapabilities.hasCapabilityFlag(capability: Int) =
    hasCapability(capability)

fun ConnectivityManager.unregisterCallback(networkCallback: ConnectivityManager.NetworkCallback) =
    unregisterNetworkCallback(networkCallback)
