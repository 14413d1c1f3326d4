package app.core

import app.core.RoutePlanner.ConnectPlan
import app.core.RoutePlanner.ConnectResult
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * A route connector that races route connections: a new plan is started every connect delay
 * while earlier plans are still connecting, and the first successful one wins.
 */
class ConcurrentRouteConnector(
    private val routePlanner: RoutePlanner,
    private val taskRunner: TaskRunner,
) : ConnectSource {
    /**
     * While earlier plans are still connecting, a new plan starts at most once every 250 ms.
     */
    private val connectDelayNanos = TimeUnit.MILLISECONDS.toNanos(250L)
    private var nextPlanNanos = Long.MIN_VALUE
    private val connectingPlans = CopyOnWriteArrayList<ConnectPlan>()
    private val completedPlans: BlockingQueue<ConnectResult> = taskRunner.backend.wrapQueue(LinkedBlockingDeque())

    override val planner: RoutePlanner get() = routePlanner

    override fun connect(): RealConnection {
        var firstException: IOException? = null

        try {
            // Ends once nothing is connecting and the planner has no plans left. Then the first
            // recorded IOException is thrown.
            while (connectingPlans.isNotEmpty() || planner.hasNext()) {
                if (planner.isCanceled()) throw IOException("Canceled")

                val now = taskRunner.backend.nanoTime()
                var awaitTimeout = nextPlanNanos - now
                var result: ConnectResult?
                if (connectingPlans.isNotEmpty() && awaitTimeout > 0L) {
                    // Give the in-flight connects time before starting another plan.
                    result = null
                } else {
                    // Returns a result at once only for a ready plan or a planning failure.
                    // Otherwise it schedules a connect and returns null.
                    result = startNextPlan()
                    awaitTimeout = connectDelayNanos
                    nextPlanNanos = now + awaitTimeout
                }

                if (result == null) {
                    // A timed-out poll goes back to the loop top, which starts the next plan.
                    result = pollCompletedPlan(awaitTimeout, TimeUnit.NANOSECONDS)
                        ?: continue
                }

                // We have a completed plan. Either it succeeded and we can use it, or it failed and
                // we should try again.
                if (result.isSuccess) {
                    // Losers are cancelled first, and their follow-up plans are queued at the back
                    // of pendingPlans.
                    cancelConnectingPlans()
                    if (!result.plan.isReady) {
                        // A winner that isn't ready finishes connecting on this thread. If that
                        // fails, it is handled like any failed plan.
                        result = result.plan.completeConnect()
                    }
                    if (result.isSuccess) {
                        return result.plan.handleSuccess()
                    }
                }

                // The route didn't connect successfully, remember the first exception.
                val throwable = result.throwable
                if (throwable != null) {
                    // Non-IO throwables propagate at once. IOExceptions are collected: the first
                    // is kept and later ones are added as suppressed.
                    if (throwable !is IOException) throw throwable
                    if (firstException == null) {
                        firstException = throwable
                    } else {
                        firstException.addSuppressed(throwable)
                    }
                }

                val nextPlan = result.nextPlan
                if (nextPlan != null) {
                    // A failed route's follow-up goes to the front so it is tried next, unlike
                    // follow-ups of cancelled plans.
                    planner.pendingPlans.addFirst(nextPlan)
                }
            }
        } finally {
            cancelConnectingPlans()
        }
        throw firstException!!
    }

    private fun startNextPlan(): ConnectResult? {
        if (planner.hasNext()) {
            val plan =
                try {
                    planner.plan()
                } catch (t: Throwable) {
                    RouteException(t)
                }

            if (plan.isReady) return ConnectResult(plan)
            // A planning failure is reported as a failed result without scheduling anything.
            if (plan is RouteException) return plan.connectResult()

            // Registered before scheduling, so the task's contains check sees the plan.
            connectingPlans += plan
            val name = "${Util.taskNamePrefix} connect ${planner.address.url.redact()}"
            taskRunner.newQueue().schedule(ConnectTask(name, plan, this))
        }
        return null
    }

    /** Returns the next completed result and stops tracking its plan. */
    private fun pollCompletedPlan(
        timeout: Long,
        unit: TimeUnit,
    ): ConnectResult? {
        if (connectingPlans.isEmpty()) return null
        val result = completedPlans.poll(timeout, unit) ?: return null
        connectingPlans.remove(result.plan)
        return result
    }

    /** Cancel all in-flight connect attempts and queue their follow-up plans. */
    private fun cancelConnectingPlans() {
        for (connectingPlan in connectingPlans) {
            connectingPlan.cancel()
            val nextPlan = connectingPlan.nextPlan ?: continue
            planner.pendingPlans.addLast(nextPlan)
        }
        connectingPlans.clear()
    }

    /** Runs the first connect step of a plan on the task runner. */
    class ConnectTask(
        name: String,
        private val plan: ConnectPlan,
        private val connector: ConcurrentRouteConnector,
    ) : Task(name = name) {
        override fun runOnce(): Long {
            val result =
                try {
                    plan.connectAttempt()
                } catch (e: Throwable) {
                    ConnectResult(plan, throwable = e)
                }

            // Report the result only while the plan is still being raced.
            if (connector.connectingPlans.contains(plan)) {
                connector.completedPlans.put(result)
            }

            // Returns -1 so the task runs once and is not rescheduled.
            return -1L
        }
    }
}
