/*
 * Asks the activity's publisher to revert the current package, returning its result.
 */
package com.dorletec.generator.ui

import app.core.SupabaseRemote.Result as PublishResult

/**
 * Exceptions are not caught here, so they reach the caller.
 */
internal suspend fun RemoteUpdateEditorActivity.revertAllAction(): PublishResult =
    publisher.revert(pkg)
