package com.dorletec.generator.ui

import app.core.SupabaseClient

/** Applies the project picked from the list for this app through [applyAndRemember]. */
internal suspend fun AiAppCreationActivity.applyListedProjectPick(picker: SupabaseClient, p: SupabaseClient.Project, appKey: String) {
    // Adds no checks of its own; failures come from applyAndRemember.
    applyAndRemember(picker, p, appKey)
}
