/*
 * Immutable snapshot of four network flags; data-class equality compares all four.
 */
package app.core

data class NetworkState(
    val isConnected: Boolean,
    val isValidated: Boolean,
    val isMetered: Boolean,
    val isNotRoaming: Boolean
)
