package com.dorletec.generator.ui

import app.core.ApiKeyValidator

/** Checks that the given service account and key grant Calendar access. */
class CalendarSectionVerifier(
    private val sa: ApiKeyValidator.ServiceAccount,
    private val key: String
) {
    /**
     * Passes the validator's result through unchanged; callers must handle a null result.
     */
    suspend operator fun invoke(): ApiKeyValidator.ValidationResult? {
        return app.core.checkGoogleCalendarAccess(key, sa)
    }
}
