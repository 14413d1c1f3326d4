package com.dorletec.generator.earnings

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import app.core.d95
import app.core.dc2
import app.core.ec2
import app.core.f81
import app.core.h69
import app.core.q15
import app.core.sg5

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
        private val online = f81.a()
            .b(q15.CONNECTED)
            .a()

        /** Schedule the recurring hourly refresh (network-only, existing work kept). */
        fun schedule(context: Context) {
            val app = context.applicationContext
            // Repeated calls keep the existing periodic work rather than restarting its hour.
            h69.a_4.a(app).e(
                PERIODIC,
                dc2.KEEP,
                sg5.a(
                    EarningsRefreshWorker::class.java, 1, TimeUnit.HOURS,
                ).j(online).b(),
            )
        }

        /**
         * One-shot catch-up refresh. REPLACE so a burst of enqueues collapses
         * to one; network-gated like the periodic run.
         */
        fun runNow(context: Context) {
            val app = context.applicationContext
            h69.a_4.a(app).g(
                NOW,
                ec2.REPLACE,
                d95.a(EarningsRefreshWorker::class.java)
                    .j(online).b(),
            )
        }

        /**
         * Only the PERIODIC name is cancelled. Work enqueued under NOW still runs.
         */
        fun cancel(context: Context) {
            h69.a_4.a(context.applicationContext)
                .b(PERIODIC)
        }
    }
}
