package app.core

import java.util.LinkedHashSet
import app.core.uy6

class RouteBlacklist {

    /**
     * Insertion-ordered, so re-adding a route has no effect. The methods below lock on this
     * instance.
     */
    val failedRoutes = LinkedHashSet<uy6>()

    @Synchronized
    fun removeFailedRoute(route: uy6) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: uy6) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: uy6): Boolean = failedRoutes.contains(route)
}
