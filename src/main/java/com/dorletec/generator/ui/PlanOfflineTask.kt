/*
 * Suspend wrapper that returns activity.planOffline(uri) unchanged, from a CoroutineScope.
 */
package com.dorletec.generator.ui

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.planOfflineTask(activity: PreviewActivity, uri: Uri): PreviewActivity.OfflinePlan =
        activity.planOffline(uri)
