package com.dorletec.generator.cloud

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

/**
 * Background retry path for offline saves.
 */
class CloudSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
  override suspend fun doWork(): Result {
    // A missing id returns success so the job is not retried with nothing to save.
    val localId = inputData.getString("local_id") ?: return Result.success()
    val result = CloudSync.saveProject(applicationContext, localId)
    if (result is CloudSync.SaveResult.Offline) {
      // runAttemptCount starts at 0, so this work runs at most 13 times before giving up.
      if (runAttemptCount < 12) return Result.retry()
      // Give up after too many attempts and record the error on the project state
      CloudProjects.updateState(applicationContext, localId) { st ->
        st.copy(lastError = result.error.message, lastErrorCode = result.error.code)
      }
      return Result.failure()
    }
    return Result.success()
  }
}
