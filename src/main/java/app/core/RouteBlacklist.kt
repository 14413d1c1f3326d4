/*
 * Records OkHttp routes that have failed, with adding, removing and lookup each synchronized on
 * the instance.
 */
package app.core

import java.util.LinkedHashSet
import okhttp3.Route

class RouteBlacklist {

    /**
     * LinkedHashSet keeps insertion order and ignores duplicate adds.
     */
    val failedRoutes = LinkedHashSet<Route>()

    @Synchronized
    fun removeFailedRoute(route: Route) {
        failedRoutes.remove(route)
    }

    @Synchronized
    fun addFailedRoute(failedRoute: Route) {
        failedRoutes.add(failedRoute)
    }

    @Synchronized
    fun isFailedRoute(route: Route): Boolean = failedRoutes.contains(route)
}
