/*
 * Exposes a RoutePlanner through the RoutePlanner2 interface by forwarding every property and call
 * unchanged to the wrapped delegate; it keeps no state, so plan order and failure tracking stay in
 * the delegate.
 */
package app.core

import java.io.IOException

class ForwardingRouteSelector(private val delegate: RoutePlanner) : RoutePlanner2 {
  override val planner: Address
    get() = delegate.planner

  override val pendingPlans: ArrayDeque<RoutePlanner2.ConnectPlan>
    get() = delegate.pendingPlans

  override fun hasMorePlans(): Boolean = delegate.hasMorePlans()

  @Throws(IOException::class)
  override fun nextPlan(): RoutePlanner2.ConnectPlan = delegate.nextPlan()

  override fun markFailed(failedConnection: Connection?): Boolean = delegate.markFailed(failedConnection)

  override fun canUseUrl(url: HttpUrl): Boolean = delegate.canUseUrl(url)
}
