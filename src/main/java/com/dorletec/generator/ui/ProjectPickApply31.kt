package com.dorletec.generator.ui

import app.core.SupabaseClient

/** Applies the picked project for this app through [applyAndRemember]. */
internal suspend fun AiAppCreationActivity.applyProjectPick(picker: SupabaseClient, p: SupabaseClient.Project, appKey: String) {
    // Adds no checks of its own; failures come from applyAndRemember.
    applyAndRemember(picker, p, appKey)
}
