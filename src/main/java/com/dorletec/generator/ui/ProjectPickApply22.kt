package com.dorletec.generator.ui

import app.core.SupabaseClient

/** Applies the matched project for this app through [applyAndRemember]. */
internal suspend fun AiAppCreationActivity.applyProjectMatch(picker: SupabaseClient, match: SupabaseClient.Project, appKey: String) {
    // Adds no checks of its own; failures come from applyAndRemember.
    applyAndRemember(picker, match, appKey)
}
