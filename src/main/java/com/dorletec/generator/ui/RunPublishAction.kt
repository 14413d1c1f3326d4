package com.dorletec.generator.ui

import com.dorletec.generator.R
import app.core.SupabaseRemote
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs a publish step, converting any escaped exception (transport/IO failure
 * or a bug) into a normal failed PublishResult carrying its message, rather
 * than letting withContext re-raise it at the caller.
 */
internal suspend fun RemoteUpdateEditorActivity.runPublishAction(
    action: suspend () -> SupabaseRemote.Result,
): SupabaseRemote.Result {
    return try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Falls back to a generic string, so a caught exception always yields a non-null detail.
        SupabaseRemote.Result(
            false,
            e.message ?: getString(R.string.remote_publish_failed),
        )
    }
}
