/*
 * Gates work whose constraints require a NOT_ROAMING network, checking each network state that
 * arrives from the tracker given to the parent controller.
 */
package app.core

class NetworkNotRoamingController(
    tracker: ObservableState<NetworkState>
) : ConstraintController<NetworkState>(tracker) {
    override val reason: Int = 7

    override fun hasConstraint(workSpec: WorkSpec): Boolean =
        workSpec.constraints.requiredNetworkType == NetworkType.NOT_ROAMING

    // Constrained while disconnected or roaming.
    override fun isConstrained(value: NetworkState): Boolean = !value.isConnected || !value.isNotRoaming

    companion object {
        val tag: String = Logger2.tagWithPrefix("NetworkNotRoamingCtrlr")
    }
}
