package app.core

import androidx.work.ListenableWorker
import kotlin.jvm.JvmStatic

/**
 * A request for a single run of a worker.
 */
class WorkerRequest(builder: Builder) :
    WorkRequest(builder.id, builder.workSpec, builder.tags) {
    /**
     * A builder for [WorkerRequest].
     */
    class Builder(workerClass: Class<out ListenableWorker>) :
        WorkRequestBuilder<Builder, WorkerRequest>(workerClass) {
        /**
         * Returns the concrete builder type so inherited setters chain.
         */
        override val thisObject: Builder
            get() = this

        public override fun buildInternal(): WorkerRequest {
            // A device-idle constraint forbids backoff criteria; require throws
            // IllegalArgumentException when both are set.
            require(!(backoffCriteriaSet && workSpec.constraints.requiresDeviceIdle())) { "Cannot set backoff criteria on an idle mode job" }
            return WorkerRequest(this)
        }
    }

    companion object {
        /**
         * Creates an instance of [WorkerRequest] that executes with default configuration.
         *
         * @param workerClass The worker class implementation to use for this unit of work
         */
        @JvmStatic
        fun create(workerClass: Class<out ListenableWorker>): WorkerRequest {
            // Same as a builder with nothing configured.
            return Builder(workerClass).build()
        }
    }
}
