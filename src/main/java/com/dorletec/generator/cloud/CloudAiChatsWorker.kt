/*
 * Runs CloudChatSync.syncAccount as background WorkManager work and asks for a retry only on
 * retryable failures.
 */
package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CloudAiChatsWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val r = CloudChatSync.syncAccount(applicationContext)
        // runAttemptCount starts at 0, so this allows at most 12 retries; any other outcome,
        // including an error, reports success.
        return if (r.error?.isRetryable() == true && runAttemptCount < 12) Result.retry() else Result.success()
    }
}
