package com.dorletec.generator.earnings

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Background refresh of AdMob revenue. Two entry points:
 *
 * - [schedule]: periodic, hourly, network-gated.
 * - [runNow]: one-shot, network-gated, replacing any pending one-shot run.
 *
 * Each run refreshes the snapshot while AdMob is connected; once it is no
 * longer connected the worker cancels the periodic job instead.
 */
class EarningsRefreshWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // When disconnected, the schedule is dropped and success is reported, so this run is not
        // retried.
        if (!EarningsStore.adMobConnected(applicationContext)) {
            cancel(applicationContext)
            return Result.success()
        }
        // This method itself never asks for a retry. The next periodic run serves as the retry.
        EarningsRepository.refresh(applicationContext)
        return Result.success()
    }

    companion object {
        /**
         * Distinct unique names keep a one-shot run from replacing the hourly schedule.
         */
        private const val PERIODIC = "earnings_refresh"
        private const val NOW = "earnings_refresh_now"

        // Requires a connected network.
        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Schedule the recurring hourly refresh (network-only, existing work kept). */
        fun schedule(context: Context) {
            val app = context.applicationContext
            // Repeated calls keep the existing periodic work rather than restarting its hour.
            WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    EarningsRefreshWorker::class.java, 1, TimeUnit.HOURS,
                ).setConstraints(online).build(),
            )
        }

        /**
         * One-shot catch-up refresh. REPLACE so a burst of enqueues collapses
         * to one; network-gated like the periodic run.
         */
        fun runNow(context: Context) {
            val app = context.applicationContext
            WorkManager.getInstance(app).enqueueUniqueWork(
                NOW,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(EarningsRefreshWorker::class.java)
                    .setConstraints(online).build(),
            )
        }

        /**
         * Only the PERIODIC name is cancelled. Work enqueued under NOW still runs.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context.applicationContext)
                .cancelUniqueWork(PERIODIC)
        }
    }
}
