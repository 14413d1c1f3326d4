package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.WorkManager
import app.core.ApiException

/**
 * Daily cloud check. When signed out it cancels its own daily work; otherwise it
 * enqueues a chat sync, then runs the cloud sync and retries on retryable API errors.
 */
class CloudCheckWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        if (!CloudSession.isSignedIn(applicationContext)) {
            // Signed out: cancel the unique daily work so it stops running, and report success.
            WorkManager.getInstance(applicationContext).cancelUniqueWork(
                "appmint_cloud_daily"
            )
            return Result.success()
        }
        // Chat sync is queued before the cloud sync, so it is queued even if the cloud sync
        // throws.
        CloudChatSync.syncNow(applicationContext)
        return try {
            CloudSession.sync(applicationContext)
            Result.success()
        } catch (e: ApiException) {
            // Non-retryable API errors end as success. Only ApiException is caught; other
            // exceptions leave doWork.
            if (e.isRetryable()) Result.retry() else Result.success()
        }
    }

    companion object
}
