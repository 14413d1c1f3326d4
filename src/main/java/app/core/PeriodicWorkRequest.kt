/*
 * Builds WorkManager requests that repeat at a fixed interval, and rejects option combinations a
 * periodic job cannot have when the request is created.
 */
package app.core

import androidx.work.ListenableWorker
import java.util.concurrent.TimeUnit

/** Work request that repeats at a fixed interval. */
public class PeriodicWorkRequest internal constructor(
    builder: Builder
) : WorkRequest(builder.mId, builder.mWorkSpec, builder.mTags) {

    /** Builder for [PeriodicWorkRequest]. */
    public class Builder(
        workerClass: Class<out ListenableWorker>,
        repeatInterval: Long,
        repeatIntervalTimeUnit: TimeUnit
    ) :
        WorkRequest.WorkRequestBuilder<Builder, PeriodicWorkRequest>(workerClass) {

        init {
            // The interval is stored in milliseconds; for example, 15 with TimeUnit.MINUTES
            // becomes 900000.
            mWorkSpec.setPeriodic(repeatIntervalTimeUnit.toMillis(repeatInterval))
        }

        /**
         * Returns this typed as Builder, so chained base-class setters keep the concrete type.
         */
        override fun self(): Builder {
            return this
        }

        override fun createRequest(): PeriodicWorkRequest {
            // Building fails if backoff criteria were set and the constraints require device idle.
            if (mBackoffCriteriaSet && mWorkSpec.constraints.requiresDeviceIdle()) {
                throw IllegalArgumentException(
                    "Cannot set backoff criteria on an idle mode job"
                )
            }
            // An expedited flag on the spec also makes building fail.
            if (mWorkSpec.expedited) {
                throw IllegalArgumentException("PeriodicWorkRequests cannot be expedited")
            }

            return PeriodicWorkRequest(this)
        }
    }

    public companion object
}
